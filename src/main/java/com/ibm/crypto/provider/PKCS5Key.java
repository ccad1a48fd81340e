package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {

   /**
    * The raw PKCS5 key.
    * 
    * @serial
    */
   private byte[] key;

   /**
    * The algorithm information.
    * 
    * @serial
    */
   private String keyalg;

   /**
    * The stream unique identifier.
    */
   static final long serialVersionUID = -3471069256160399636L;

   /**
    * Constructs a PKCS5 key from the password and algorithm of the given spec.
    */
   public PKCS5Key(PKCS5KeySpec spec) throws InvalidKeySpecException {

      char pass[] = spec.getPassword();
      if (pass == null)
         throw new InvalidKeySpecException(strings[2]);
      for (int i = 0; i < pass.length; i++) {
         if (pass[i] < 0x20 || pass[i] > 0x7E)
            throw new InvalidKeySpecException(strings[1]);
      }

      key = new byte[pass.length];
      for (int i = 0; i < pass.length; i++)
         key[i] = (byte) (pass[i] & 0x7F);
      Arrays.fill(pass, ' ');

      String algorithm = spec.getAlgorithm();
      if (algorithm == null)
         throw new InvalidKeySpecException(strings[3]);
      else
         keyalg = algorithm;
   }

   /**
    * Clears the key bytes and sets the key to null.
    */
   protected void finalize() {
      if (key != null) {
         Arrays.fill(key, (byte) 0);
         key = null;
      }
   }

   /**
    * Returns the DER encoded form of this PKCS5 key.
    */
   public synchronized byte[] getEncoded() {

      DerOutputStream dos = new DerOutputStream();
      try {
         dos.putOctetString(key);
         dos.putPrintableString(keyalg);
      } catch (IOException e) {
         return (null);
      }

      return (dos.toByteArray());
   }

   /**
    * Returns the algorithm for this key.
    */
   public String getAlgorithm() {
      return (new String(keyalg));
   }

   /**
    * Returns the format for this key.
    */
   public String getFormat() {
      return (strings[0]);
   }

   /**
    * Compute a hash code of this key.
    * 
    * @return a hash code value for this key.
    */
   public int hashCode() {
      int retval = 0;
      for (int i = 1; i < key.length; i++)
         retval += key[i] * i;

      return (retval ^= getAlgorithm().toLowerCase().hashCode());
   }

   /**
    * Determine if two keys are equivalent. They are if: both keys implement the javax.crypto.SecretKey interface,
    * getAlgorithm() is the same (ignoring case), and getEncoded() compares.
    */
   public boolean equals(Object otherKey) {
      if (otherKey == this)
         return true;

      if (otherKey instanceof SecretKey) {
         SecretKey sk = (SecretKey) otherKey;
         if (!sk.getAlgorithm().equalsIgnoreCase(keyalg))
            return false;

         boolean result;
         byte[] othersKey = sk.getEncoded();
         result = MessageDigest.isEqual(getEncoded(), othersKey);
         Arrays.fill(othersKey, (byte) 0);

         return result;
      }
      return false;
   }

   /* XOR-masked string table, decoded at class load. */
   private static final String[] strings;
   static {
      String[] s = new String[4];
      String[] t = s;
      int index = 0;
      String s0 = "";
      int state = -1;
      while (true) {
         char[] c = s0.toCharArray();
         for (int i = 0; c.length > i; ++i) {
            int k;
            switch (i % 5) {
            case 0:
               k = 69;
               break;
            case 1:
               k = 56;
               break;
            case 2:
               k = 83;
               break;
            case 3:
               k = 78;
               break;
            default:
               k = 41;
               break;
            }
            c[i] = (char) (c[i] ^ k);
         }
         s0 = new String(c).intern();
         switch (state) {
         case 0:
            t[index] = s0;
            t = s;
            index = 2;
            s0 = "";
            state = 1;
            continue;
         case 1:
            t[index] = s0;
            t = s;
            index = 3;
            s0 = "";
            state = 2;
            continue;
         case 2:
            t[index] = s0;
            break;
         default:
            t[index] = s0;
            t = s;
            index = 1;
            s0 = "";
            state = 0;
            continue;
         }
         break;
      }
      strings = s;
   }
}
