/*
 * Builds and takes apart password-derived secret keys for the provider's key-factory service.
 * engineGenerateSecret wraps a PKCS5DerivedKeySpec in a PKCS5DerivedKey, and engineGetKeySpec
 * reverses this by parsing a key's DER encoding back into a spec. engineTranslateKey chains the
 * two to convert a key of another class. All exception messages come from the strings table, which
 * the static initializer fills once when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

final public class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {
    
    /**
     * Construction fails with a SecurityException when IBMJCE.isVerified rejects this class, so no
     * factory instance exists without passing that check.
     */
    public PKCS5DerivedKeyFactory() {
   if (!IBMJCE.isVerified(getClass()))
       throw new SecurityException(strings[2]);
    }

    /**
     * Only a PKCS5DerivedKeySpec is accepted; null or any other spec type fails the instanceof
     * test and raises InvalidKeySpecException.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
        if (keySpec != null && keySpec instanceof PKCS5DerivedKeySpec)
            return(new PKCS5DerivedKey((PKCS5DerivedKeySpec)(keySpec)));
        else
            throw new InvalidKeySpecException(strings[3]);
    }

    /**
     * Rebuilds a spec from a key's DER encoding. The key's format must match strings[5], ignoring
     * case, and the requested class must be assignable to the class loaded by name from
     * strings[7].
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException {
        try {
            int iterations;
            int keyLength;
            String encryptionFunctionName; 
            DerInputStream dis;
            byte[] salt;

            if (key == null || !(key instanceof SecretKey) ||
                !(key.getFormat()).equalsIgnoreCase(strings[5]))
                throw new InvalidKeySpecException(strings[0]);

            // Loading the class by name can fail; the catch at the end reports that
            // ClassNotFoundException as InvalidKeySpecException with its message appended.
            Class specClass = Class.forName(strings[7]);
            if (keySpec != null && specClass.isAssignableFrom(keySpec)) {
         // A PKCS5DerivedKey supplies its encoding through getEncodedKey; any other SecretKey is
         // read through getEncoded.
         byte[] encoded = (key instanceof PKCS5DerivedKey) ?
             ((PKCS5DerivedKey) key).getEncodedKey() : key.getEncoded();
         try {
             dis = new DerInputStream(encoded);
             // The first octet string in the encoding is read and discarded, so the password is
             // the second one.
             dis.getOctetString();
         } catch(IOException e) {  
             throw new InvalidKeySpecException(strings[6]);
         }
         try {
             encoded = dis.getOctetString();
         } catch(IOException e) {  
             throw new InvalidKeySpecException(strings[6]);
         }
         // Each byte is masked to 7 bits to form a password char; for example, byte 0xC1 becomes
         // 0x41, 'A'.
         char password[] = new char[encoded.length];
         for(int i =0; i<password.length; i++){
             password[i] = (char)( encoded[i] & 0x007f);
         }
         try {
             // The remaining fields follow in fixed order: salt, iteration count, key length and
             // function name. An IOException while reading any of them becomes the same
             // InvalidKeySpecException.
             salt = dis.getOctetString();
         } catch(IOException e) { 
             throw new InvalidKeySpecException(strings[6]);
         }
         try {
             iterations = dis.getInteger().intValue();
         } catch(IOException e) { 
             throw new InvalidKeySpecException(strings[6]);
         }
         try {
             keyLength = dis.getInteger().intValue(); 
         } catch(IOException e) { 
             throw new InvalidKeySpecException(strings[6]);
         }
         try {
             encryptionFunctionName = dis.getDerValue().getPrintableString();
         } catch(IOException e) { 
             throw new InvalidKeySpecException(strings[6]);
         }
      
         // The key length is held in bytes, so it is multiplied back to bits for the constructor,
         // which divides by 8 again: 16 bytes gives 128 bits, which round-trips to 16.
         PKCS5DerivedKeySpec pkcs5DerivedKeySpec = 
      new PKCS5DerivedKeySpec(password, salt, iterations, keyLength * 8, encryptionFunctionName);
      // The spec constructor cloned the password, so the local char and byte copies can be blanked
      // before returning.
      Arrays.fill(password, ' ');
      Arrays.fill(encoded, (byte)0);
      return(pkcs5DerivedKeySpec);
            } else
         throw new InvalidKeySpecException(strings[3]);
        }  catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[4] + e.getMessage());
        }
    }

    /**
     * A PKCS5DerivedKey is returned unchanged. Any other key is converted by rebuilding its spec
     * and generating a new key from it, and spec errors become InvalidKeyException with the
     * cause's message appended.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException {
   PKCS5DerivedKeySpec pkcs5DerivedKeySpec = null;
   SecretKey translatedKey = null;
   try
         {
       if (key == null)
           throw new InvalidKeyException(strings[0]);
       else if (key instanceof PKCS5DerivedKey)
           return(key);
       else {
           pkcs5DerivedKeySpec =  (PKCS5DerivedKeySpec)engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
           translatedKey = engineGenerateSecret(pkcs5DerivedKeySpec);
       }
         } catch (InvalidKeySpecException e) {
             throw new InvalidKeyException(strings[1] +  e.getMessage());
         }
   return(translatedKey);
    }

    /* XOR-masked string table, decoded at class load. */
    private static final String[] strings;
    static {
        // Each loop pass XORs the characters of s0 with a key chosen by position modulo 5, interns
        // the result and stores it at index. state then advances index from 0 through 7, and the
        // pass for state 6 fills slot 7 and leaves the loop.
        String[] s = new String[8];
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
                    k = 2;
                    break;
                case 1:
                    k = 89;
                    break;
                case 2:
                    k = 96;
                    break;
                case 3:
                    k = 54;
                    break;
                default:
                    k = 47;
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
                t = s;
                index = 4;
                s0 = "";
                state = 3;
                continue;
            case 3:
                t[index] = s0;
                t = s;
                index = 5;
                s0 = "";
                state = 4;
                continue;
            case 4:
                t[index] = s0;
                t = s;
                index = 6;
                s0 = "";
                state = 5;
                continue;
            case 5:
                t[index] = s0;
                t = s;
                index = 7;
                s0 = "";
                state = 6;
                continue;
            case 6:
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
