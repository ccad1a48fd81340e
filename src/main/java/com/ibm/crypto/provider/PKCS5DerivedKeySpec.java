/*
 * Holds and validates the inputs for deriving a key from a password: password, salt, iteration
 * count, key length and encryption function name. The constructor checks each argument in turn and
 * throws IllegalArgumentException on the first bad one. The salt length and the maximum key length
 * depend on which of the table's function names is given. The key length arrives in bits and is
 * kept in bytes, which is why the factory multiplies it by 8 when rebuilding a spec. The getters
 * return copies of the password, salt and function name, and finalize blanks the password.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

public class PKCS5DerivedKeySpec implements java.security.spec.KeySpec
{

    /**
     * Checks run in order: password non-empty, function name non-empty, salt non-null, salt
     * length, iteration count, then key length, so the first failing check decides the message.
     */
    public PKCS5DerivedKeySpec(char password[], byte[] salt, 
   int iterationCount, int keyLength, 
   String encryptionFunction) {

   if (password == null  || password.length == 0) {
      throw new IllegalArgumentException(strings[8]);
   }
   // Cloning lets the caller blank its own array after construction without affecting this spec.
   this.password = password.clone();
   if (encryptionFunction == null || encryptionFunction.length() == 0) {
       throw new IllegalArgumentException(strings[9]);
   }

   this.encryptionFunction = new String(encryptionFunction);
   if (salt == null) 
       throw new IllegalArgumentException(strings[7]);
   // For the three names in strings[2], strings[3] and strings[4], the salt must be exactly 8
   // bytes; for any other name it must be at least 8, so a 16-byte salt passes there but fails for
   // those three.
   if (this.encryptionFunction.equals(strings[4]) ||
       this.encryptionFunction.equals(strings[3]) ||
       this.encryptionFunction.equals(strings[2])) {
       
       if (salt.length != 8)
    throw new IllegalArgumentException(strings[1]);
   } else if (salt.length < 8) {
       throw new IllegalArgumentException(strings[0]);
   }
   this.salt = salt;
   // Zero or negative counts are rejected; 1 is the smallest accepted value.
   if (iterationCount < 1) {
       throw new IllegalArgumentException(strings[5]);
   }
   this.iterationCount = iterationCount;
   // Upper bounds are in bits: above 128 is rejected for strings[3] and strings[4], and above 160
   // for strings[2]. So 160 is refused with strings[4] but accepted with strings[2], and other
   // names have no upper bound here.
   if (keyLength > 128 && 
       (this.encryptionFunction.equals(strings[4]) ||
        this.encryptionFunction.equals(strings[3])))
       throw new IllegalArgumentException(strings[10] + keyLength 
            +  strings[6] + this.encryptionFunction + "" );
   else if (keyLength > 160 &&  
      this.encryptionFunction.equals(strings[2]))
       throw new IllegalArgumentException(strings[10] + keyLength 
            +  strings[6] + this.encryptionFunction + "" );
       
   // Integer division truncates: 128 bits gives 16 bytes, while 100 bits gives 12.
   this.keyLength = keyLength / 8;

     }
     /**
         * Method: getPassword
         *
         * Description: This method returns a copy of the password.
         *
         * @return  the password (char[]).
         */
    public final synchronized char [] getPassword()
    {
        return(password.clone());
    }
    /**
     * Returns a clone, so changes to the returned array leave the spec unchanged.
     */
    public final byte[] getSalt()
    {
        return(salt.clone());
    }
    public final int getIterationCount()
    {
        return(iterationCount);
    }
    public final int getKeyLength()
    {   
        return(keyLength);
    }
   
    /**
     * Returns null for every instance; this spec keeps no algorithm name.
     */
    public final String getAlgorithm()
    {
        return(null);
    }
    
    public final String getEncryptionFunction()
    {
        return(new String(encryptionFunction));
    }
    /**
     * On finalization the password is overwritten with spaces and released; the null check makes a
     * repeated call do nothing.
     */
    protected void finalize()
    {
        if (password != null) {
            Arrays.fill(password,' ');
            password = null;
        }
    }


    /**
     * Private copy of the caller's password, blanked by finalize.
     */
    private char[] password;

    private byte[] salt;

    private int iterationCount;

    /* Key length in bytes. */
    private int keyLength;

    /**
     * Compared against table entries to select the salt and key-length rules in the constructor.
     */
    private  String encryptionFunction;

    /* XOR-masked string table, decoded at class load. */
    private static final String[] strings;
    static {
        // This is the same decoding loop as the factory's, but with its own five XOR keys and
        // eleven slots. state moves index from 0 to 10, and the pass for state 9 fills slot 10 and
        // ends the loop.
        String[] s = new String[11];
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
                    k = 110;
                    break;
                case 1:
                    k = 80;
                    break;
                case 2:
                    k = 105;
                    break;
                case 3:
                    k = 107;
                    break;
                default:
                    k = 14;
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
                t = s;
                index = 8;
                s0 = "";
                state = 7;
                continue;
            case 7:
                t[index] = s0;
                t = s;
                index = 9;
                s0 = "";
                state = 8;
                continue;
            case 8:
                t[index] = s0;
                t = s;
                index = 10;
                s0 = "";
                state = 9;
                continue;
            case 9:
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
