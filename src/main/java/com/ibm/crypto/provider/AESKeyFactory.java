/*
 * Converts between AES key specifications and AESSecretKey objects for the secret-key factory
 * service. generateSecret accepts an AESKeySpec or a SecretKeySpec and routes the raw bytes
 * through AESKeySpec. getKeySpec checks a key's algorithm and format before returning its bytes as
 * an AESKeySpec, and translateKey uses these two methods to turn another key into an AESSecretKey.
 * Failures from the key and spec constructors are rewrapped into the exception that each service
 * method declares.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class AESKeyFactory extends SecretKeyFactorySpi
{
   public AESKeyFactory()
   {
      // Construction fails unless the provider's verification accepts this class.
      if (!IBMJCE.isVerified(this.getClass()))
         throw new SecurityException(strings[4]);
   }
   
   @Override
   protected SecretKey engineGenerateSecret (KeySpec keySpec)
   throws InvalidKeySpecException
   {
      AESKeySpec aesKeySpec = null;
      
      // Null and any spec type other than the two handled below are rejected before any bytes are
      // read.
      if ((keySpec == null) ||
         ((!(keySpec instanceof AESKeySpec)) && (!(keySpec instanceof SecretKeySpec))))
      {
          throw new InvalidKeySpecException(strings[6]);
      }
      
      try
      {
         SecretKey key;
         
         if (keySpec instanceof SecretKeySpec)
         {
            // Raw bytes from a SecretKeySpec go through the AESKeySpec constructor, so both spec
            // kinds reach AESSecretKey by the same path.
            byte[] keyBytes = ((SecretKeySpec)keySpec).getEncoded();
            aesKeySpec = new AESKeySpec (keyBytes);
            key = new AESSecretKey (aesKeySpec.getKey());
         }
         else
         {
            aesKeySpec = (AESKeySpec)keySpec;
            key = new AESSecretKey(aesKeySpec.getKey());
         }
         return key;
      }
      catch (InvalidKeyException e)
      {
         // An InvalidKeyException from either constructor becomes InvalidKeySpecException, keeping
         // its message after a table prefix.
         throw new InvalidKeySpecException (strings[5] + e.getMessage());
      }
   }
   
   @Override
   protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec)
   throws InvalidKeySpecException
   {
      try
      {
         // Only keys whose algorithm and format match the table entries, ignoring case, are
         // accepted.
         if ((key == null)
             || !(key instanceof SecretKey)
             || !key.getAlgorithm().equalsIgnoreCase(strings[3])
             || !key.getFormat().equalsIgnoreCase(strings[2]))
         {
            throw new InvalidKeySpecException(strings[0]);
         }
         
         // The spec class is loaded by name from the table; the requested class must be that class
         // or a subclass, as checked with isAssignableFrom.
         Class specClass = Class.forName (strings[9]);
         
         if (keySpec != null && specClass.isAssignableFrom(keySpec))
         {
            byte[] keyBytes = key.getEncoded();
            return new AESKeySpec(keyBytes);
         }
         else
         {
            throw new InvalidKeySpecException(strings[6]);
         }
      }
      catch (InvalidKeyException e)
      {
         throw new InvalidKeySpecException (strings[8]);
      }
      catch (ClassNotFoundException e)
      {
         throw new InvalidKeySpecException (strings[7] + e.getMessage());
      }
   }
   
   @Override
   protected SecretKey engineTranslateKey (SecretKey key)
   throws InvalidKeyException
   {
      try
      {
         if (key == null
             || !key.getAlgorithm().equalsIgnoreCase(strings[3])
             || !key.getFormat().equalsIgnoreCase(strings[2]))
         {
            throw new InvalidKeyException(strings[0]);
         }
         
         // An AESSecretKey is returned as it is; any other matching key is rebuilt by extracting
         // an AESKeySpec and generating a new key from it.
         if (key instanceof AESSecretKey)
         {
            return key;
         }
         else
         {
            AESKeySpec keySpec = (AESKeySpec)engineGetKeySpec (key, AESKeySpec.class);
            return engineGenerateSecret (keySpec);
         }
      }
      catch (InvalidKeySpecException e)
      {
         // Every spec failure during translation is reported as InvalidKeyException with a fixed
         // table message.
         throw new InvalidKeyException(strings[1]);
      }
   }


   /**
    * Message and name table for this class, indexed 0 to 9 and filled once by the static
    * initializer.
    */
   private static final String[] strings;

   static {
       // Each pass XORs v's characters with five masks repeating by position, interns the result
       // and stores it at index j. Starting from i = -1, the default case fills index 0, cases 0
       // to 7 fill indexes 1 to 8, and case 8 fills index 9 and ends the loop.
       String[] s = new String[10];
       String v = "";
       int i = -1;
       String[] s2 = s;
       int j = 0;
       int b;
       decode:
       while (true) {
           int k = i;
           char[] vc = v.toCharArray();
           b = vc.length;
           char[] vc2 = vc;
           for (int j2 = 0; j2 < b; j2++) {
               char[] cArr = vc2;
               int i2 = j2;
               int mask;
               switch (j2 % 5) {
                   case 0:
                       mask = 39;
                       break;
                   case 1:
                       mask = 77;
                       break;
                   case 2:
                       mask = 32;
                       break;
                   case 3:
                       mask = 52;
                       break;
                   default:
                       mask = 11;
                       break;
               }
               cArr[i2] = (char) (cArr[i2] ^ mask);
           }
           String str = new String(vc2).intern();
           int k1 = b;
           switch (k) {
               case 0:
                   s2[j] = str;
                   s2 = s;
                   j = 2;
                   v = "";
                   i = 1;
                   break;
               case 1:
                   s2[j] = str;
                   s2 = s;
                   j = 3;
                   v = "";
                   i = 2;
                   break;
               case 2:
                   s2[j] = str;
                   s2 = s;
                   j = 4;
                   v = "";
                   i = 3;
                   break;
               case 3:
                   s2[j] = str;
                   s2 = s;
                   j = 5;
                   v = "";
                   i = 4;
                   break;
               case 4:
                   s2[j] = str;
                   s2 = s;
                   j = 6;
                   v = "";
                   i = 5;
                   break;
               case 5:
                   s2[j] = str;
                   s2 = s;
                   j = 7;
                   v = "";
                   i = 6;
                   break;
               case 6:
                   s2[j] = str;
                   s2 = s;
                   j = 8;
                   v = "";
                   i = 7;
                   break;
               case 7:
                   s2[j] = str;
                   s2 = s;
                   j = 9;
                   v = "";
                   i = 8;
                   break;
               case 8:
                   s2[j] = str;
                   break decode;
               default:
                   s2[j] = str;
                   s2 = s;
                   j = 1;
                   v = "";
                   i = 0;
                   break;
           }
       }
       strings = s;
   }
}
