/*
 * Holds a 20-byte key copied out of a caller's array at a given offset. Null, empty or too-short
 * input is rejected with InvalidKeyException. getKey hands out copies, the static block builds the
 * exception messages when the class loads, and finalize zeroes the stored bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class SealKeySpec implements KeySpec {

    private byte[] keyBytes;
    private static final String strings[];
    static {
        String encoded[] = { "", "", "", "" };
        String decoded[] = new String[encoded.length];
        char ca[] = null;
        for (int i = 0; i < encoded.length; ++i) {
            ca = encoded[i].toCharArray();
            // Each character is XORed with one of five constants, chosen by its position modulo 5.
            for (int j = 0; j < ca.length; ++j) {
                switch (j%5) {
                case 0:   ca[j] ^= 0x2B;  break;                    
                case 1:   ca[j] ^= 0x37;  break;                
                case 2:   ca[j] ^= 0x24;  break;                
                case 3:   ca[j] ^= 0x65;  break;                
                case 4:   ca[j] ^= 0x0E;  break;                    
                }
            }
            decoded[i] = new String (ca).intern();
        }
        strings = decoded;
    }

    public SealKeySpec(byte[] keyData)
        throws InvalidKeyException
    {
        this(keyData, 0);
    }

    public SealKeySpec(byte[] keyData, int offset)
        throws InvalidKeyException
    {
        if( keyData == null )
            throw new InvalidKeyException(strings[3]);

        if(keyData.length == 0)
            throw new InvalidKeyException(strings[1]);

        if ((keyData.length - offset) < 1)
            throw new InvalidKeyException(strings[2]);

        // With 25 bytes and offset 6, only 19 remain, so this rejects; offset 5 leaves exactly 20
        // and passes.
        if ((keyData.length - offset) < 20)
            throw new InvalidKeyException(strings[0]);

        keyBytes = new byte[20];
        // Only 20 bytes from offset are kept, and any longer input is ignored.
        System.arraycopy(keyData, offset, keyBytes, 0, 20);
    }

    public byte[] getKey() {
        // Returns a clone, so the caller cannot alter or zero the stored key.
        return keyBytes.clone();
    }

    // Allow cleanup of data.
    protected void finalize()
    {
        if( keyBytes != null ) {
            Arrays.fill(keyBytes, (byte) 0 ); // zeroize copy
            keyBytes = null;
        }
    }
}
