package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
* This class Seal is the implementation of the Seal algorithm
* used for encryption and decryption of data.
*
*/
public final class Seal extends CipherSpi {

    private int counter = 0;
    private int offset = 1024;
    private byte keyStream[] = null;

    private static final int roundConstant0 = 1518500249;
    private static final int roundConstant1 = 1859775393;
    private static final int roundConstant2 = -1894007588;
    private static final int roundConstant3 = -899497514;
    private static final int wordMask = 2044;

    private int state[] = null;
    private int wordTable[] = null;
    private int keyTable[] = null;
    private int rotationTable[] = null;

    private static final String[] strings;    // ALL static strings are encoded
    static
    {
        String encoded[] = { "", "", "", "", "", "", "", "", "", "" };
        String decoded[] = new String[encoded.length];
        char cb[] = null;
        for (int i = 0; i < encoded.length; ++i) {
            cb = encoded[i].toCharArray();
            for (int j = 0; j < cb.length; ++j) {
                switch (j%5) {
                case 0:
                    cb[j] ^= 0x17;
                    break;

                case 1:
                    cb[j] ^= 0x4d;
                    break;

                case 2:
                    cb[j] ^= 0x54;
                    break;

                case 3:
                    cb[j] ^= 0x44;
                    break;

                case 4:
                    cb[j] ^= 0x2e;
                    break;
                }
            }
            decoded[i] = new String (cb).intern();
        }
        strings = decoded;
    }      // END static initialization of ALL static strings

   /* Local methods for Seal operations */
    private static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    private static int parity(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private static int rotateLeft(int bits, int value) {
        return ((value << bits) | (value >>> (32 - bits)));
    }

    private static int rotateRight(int bits, int value) {
        return ((value >>> bits) | (value << (32 - bits)));
    }

    public Seal() {
      if ( !com.ibm.crypto.provider.IBMJCE.isVerified(getClass()) )
      {   throw new SecurityException(strings[4]);    }
    }

    /**
    * Sets the method of chaining subsequent blocks during
    * encryption and decryption. This engine supports none, therefore
    * this function is not supported.
    *
    * @param mode the chaining method
    * @exception NoSuchAlgorithmException if the functionality is not
    * supported
    */
    public void engineSetMode (String mode)
        throws NoSuchAlgorithmException {
        if (mode != null)
            throw new NoSuchAlgorithmException(strings[3]);
    }

    /**
    * Sets the padding mechanism used. This engine supports none, therefore
    * this function is not supported.
    *
    * @param padding the padding mechanism
    *
    * @exception NoSuchPaddingException if the functionality is not
    *     supported
    */
    public void engineSetPadding (String padding)
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[0]);
    }

    /**
    * Get the block size
    */
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
    * Gets the output length expected without padding given an
    * input of length
    */
    protected int engineGetOutputSize (int length) {
        return length;
    }

    /**
    * Returns the initialization vector. The iv is always null.
    */
    protected byte[] engineGetIV() {
        return (null);
    }

    /**
    * Returns the algorithm parameters. The parameters are always null.
    */
    protected AlgorithmParameters engineGetParameters() {
        return (null);
    }

    /**
    * Initialises the cipher with a secret key.
    * @param    int opmode the operation to perform
    * @param    Key key
    * @param    java.security.SecureRandom random
    * @exception InvalidKeyException if the key cannot be decoded
    */
    protected void engineInit (int opmode,
            Key key,
            java.security.SecureRandom random)
            throws InvalidKeyException {
        /*
         * Reset buffers
         */
        counter = 0;
        offset = 1024;
        keyStream = new byte[1024];

        if (key == null) throw new InvalidKeyException(strings[8]);
        if (!(key.getAlgorithm().equals(strings[5]))) {
            throw new InvalidKeyException(strings[7]);
        }
        byte keyValue[] = key.getEncoded();
        if (keyValue.length < 20) {
            throw new InvalidKeyException(strings[6]);
        }
        state = new int[5];
        for (int i = 0; i < 5; ++i) {
            state[i] = readIntLE(keyValue, i*4);
        }
        wordTable = new int[256];
        keyTable = new int[256];
        rotationTable = new int[512];
        fillTable(wordTable, 1638);
        fillTable(keyTable, 819);
        fillTable(rotationTable, 0);
    }

    /**
    * Initialises the cipher with a secret key and parameters.
    * For the Seal cipher, additional parameters are never necessary.
    * @param    int opmode the operation to perform
    *        Key key the key
    * @param    java.security.spec.AlgorithmParameterSpec spec
    * @param    java.security.SecureRandom random
    * @exception InvalidKeyException if the key cannot be decoded
    */
    protected void engineInit (int opmode,
                                Key key,
                                AlgorithmParameterSpec spec,
                                java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    /**
    * Initialises the cipher with a secret key and parameters.
    * For the Seal cipher, additional parameters are never necessary.
    * @param    int opmode the operation to perform
    *        Key key the key
    * @param    AlgorithmParameters parameters
    * @param    java.security.SecureRandom random
    * @exception InvalidKeyException if the key cannot be decoded
    */
    protected void engineInit (int opmode,
                               Key key,
                               AlgorithmParameters parameters,
                               java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    /**
    * Encrypts/Decrypts data.
    * @param    byte[] input Plain text
    * @param    int inputOffset
    * @param    int inputLen
    * @return    byte[] cipher text
    */
    protected byte[] engineUpdate (byte[] input,
                                   int inputOffset,
                                   int inputLen) {
        byte output[] = new byte[inputLen];

        try {
            engineUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) { /* ignore */ }
        return (output);
    }

    /**
     * @param    byte[] input Plain text
     * @param    int inputOffset
     * @param    int inputLen
     * @param    byte[] output Place to write cipher text
     * @param    int outputOffset
     * @return    int actual output length
     * @exception ShortBufferException might occur when output buffer is
     *         too short
     */
    protected int engineUpdate (byte[] input,
                                int inputOffset,
                                int inputLen,
                                byte[] output,
                                int outputOffset)
            throws ShortBufferException {
        byte[] inputCopy = null;

        if (inputLen > ((output.length - outputOffset))) {
            throw(new ShortBufferException(strings[9]));
        }

        if (input == output) {
            if ((inputOffset == outputOffset) ||
               ((inputOffset < outputOffset) ?
                (outputOffset < (inputOffset + inputLen)) :
                (inputOffset < (outputOffset + engineGetOutputSize(inputLen))))) {

                inputCopy = new byte[inputLen];
                System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
                input = inputCopy;
                inputOffset = 0;
            }
        }

        int size = inputLen;
        int i = inputOffset;
        int j = outputOffset;
        while(size > 0) {
            if (offset >= 1024) {
                offset = 0;
                counter = generateBlock(keyStream, counter);
            }
            int next = Math.min(size, 1024 - offset);
            size -= next;
            while (next-- > 0) {
                output[ j++ ] = keyStream[offset++];
                output[ j-1 ] ^= input[ i++ ];
            }
        }

        int outLen = j - outputOffset;

        if (inputCopy != null)
          Arrays.fill(inputCopy, (byte) 0);

        return(outLen);
    }

    /**
    * Encrypts/Decrypts data.
    * @param    byte[] input
    * @param    int inputLen
    * @return    byte[] cipher text
    * @exception BadPaddingException indicates a bad padding byte
    * @exception IllegalBlockSizeException indicates an illegal
    *            blocksize
    */
    protected byte[] engineDoFinal (byte[] input,
                                    int inputOffset,
                                    int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] outBuf = null;

        try {
            outBuf = new byte[inputLen];
            engineDoFinal (input, inputOffset, inputLen, outBuf, 0);
        } catch (ShortBufferException e) { /* ignore */ }

        return outBuf;
    }

    /**
     * @param    byte[] input
     * @param    int inputOffset
     * @param    int inputLen
     * @param    byte[] output
     * @param    int outputOffset
     * @return    int actual output length
     * @exception IllegalBlockSizeException indicates an illegal
     *        blocksize
     * @exception ShortBufferException might occur when output buffer is
     *        too short
     * @exception BadPaddingException indicates a bad padding byte
     */
    protected int engineDoFinal (byte[] input,
                                 int inputOffset, int inputLen,
                                 byte[] output, int outputOffset)
            throws IllegalBlockSizeException,
                   ShortBufferException,
                   BadPaddingException {
        byte[] inputCopy = null;

        if (input == null)
            inputLen = 0;

        if ((output.length - outputOffset) < inputLen) {
            throw new ShortBufferException(strings[2]);
        }

        if (input == output) {
            if ((inputOffset == outputOffset) ||
               ((inputOffset < outputOffset) ?
                (outputOffset < (inputOffset + inputLen)) :
                (inputOffset < (outputOffset + engineGetOutputSize(inputLen))))) {

                inputCopy = new byte[inputLen];
                System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
                input = inputCopy;
                inputOffset = 0;
            }
        }

        int size = inputLen;
        int i = inputOffset;
        int j = outputOffset;
        while(size > 0) {
            if (offset >= 1024) {
                offset = 0;
                counter = generateBlock(keyStream, counter);
            }
            int next = Math.min( size, (1024 - offset) );
            size -= next;
            while (next-- > 0) {
                output[ j++ ] = keyStream[ offset++ ];
                output[ j-1 ] ^= input[ i++ ];
            }
        }

        // Reset buffers
        counter = 0;
        offset = 1024;
        int outLen = j - outputOffset;

        if (inputCopy != null)
          Arrays.fill(inputCopy, (byte) 0);

        return(outLen);
    }

    /**
    * Little Endian representation of bytes in an int
    */
    private static void writeIntLE(int value, byte buf[], int offset) {
        buf[offset + 0] = (byte)value;
        buf[offset + 1] = (byte)(value >> 8);
        buf[offset + 2] = (byte)(value >> 16);
        buf[offset + 3] = (byte)(value >> 24);
        return;
    }

    /**
    * Little Endian representation of an int starting from a set of bytes
    */
    private static int readIntLE(byte buf[], int offset) {
        return (buf[offset + 0] & 0xFF) +
                ((buf[offset + 1] & 0xFF) << 8) +
                    ((buf[offset + 2] & 0xFF) << 16) +
                        (buf[offset + 3] << 24);
    }

    /**
    * Fills up one of the three tables to be used in the Seal algorithm
    * using the SHA algorithm
    */
    private void fillTable(int table[], int i) {
        int[] expandedKey = new int[80];
        for(int position = 0; position < table.length; i++) {
            expandedKey[0] = i;
            for (int j = 1; j < 16; j++) {
                expandedKey[j] = 0;
            }
            for (int j = 16; j < 80; j++) {
                int tmp = ( expandedKey[j-3] ^
                    expandedKey[j-8] ^
                    expandedKey[j-14] ^
                    expandedKey[j-16] );
                expandedKey[j] = rotateLeft(1, tmp);
            }
            int a = state[0];
            int b = state[1];
            int c = state[2];
            int d = state[3];
            int e = state[4];
            int index = 0;
            for (int j = 0; j < 20; j++) {
                int tmp = (rotateLeft(5, a) +
                           choose(b, c, d) +
                           e +
                           expandedKey[index++] +
                           roundConstant0);
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = tmp;
            }
            for (int j = 20; j < 40; j++) {
                int tmp = (rotateLeft(5, a) +
                           parity(b, c, d) +
                           e +
                           expandedKey[index++] +
                           roundConstant1);
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = tmp;
            }
            for (int j = 40; j < 60; j++) {
                int tmp = (rotateLeft(5, a) +
                           majority(b, c, d) +
                           e +
                           expandedKey[index++] +
                           roundConstant2);
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = tmp;
            }
            for (int j = 60; j < 80; j++) {
                int tmp = (rotateLeft(5, a) +
                           parity(b, c, d) +
                           e +
                           expandedKey[index++] +
                           roundConstant3);
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = tmp;
            }
            try {
                table[position++] += a;
                table[position++] += b;
                table[position++] += c;
                table[position++] += d;
                table[position++] += e;
            } catch (IndexOutOfBoundsException ex) {
                break;
            }
        }
    }

    /**
    * Generates a block of pseudo-random bytes to be used for encryption or
    * decryption based on the key used, the subtables and the counter.
    */
    protected int generateBlock(byte[] block, int block_count) {
        int n1 = 0, n2 = 0, n3 = 0, n4 = 0;

        int a = (block_count/256);
        int i = (block_count%256);
        int t1 = wordTable[i + 0] ^ a;
        int t2 = wordTable[i + 1] ^ rotateRight(8, a);
        int t3 = wordTable[i + 2] ^ rotateRight(16, a);
        int t4 = wordTable[i + 3] ^ rotateRight(24, a);
        for (int j = 0; j < 4; j++){
            if (j == 2) {
                n1 = t4;
                n2 = t2;
                n3 = t1;
                n4 = t3;
            } else {
                int i1 = t2 + rotationTable[(t1 & wordMask)/4];
                int i2 = rotateRight(9, t1);
                int i3 = t3 + rotationTable[(i1 & wordMask)/4];
                t2 = rotateRight(9, i1);
                int i4 = t4 + rotationTable[(i3 & wordMask)/4];
                t3 = rotateRight(9, i3);
                t1 = i2 + rotationTable[(i4 & wordMask)/4];
                t4 = rotateRight(9, i4);
            }
        }
        // from here on, i indexes keyTable and a is the write position in block
        i = 0; a = 0;
        for (int j = 0; j < 32; j++) {
            for (int k = 0; k < 2; k++) {
                int p = t1 & wordMask;
                t2 = t2 + rotationTable[p/4];
                t1 = rotateRight(9, t1);
                t2 = t2 ^ t1;
                int q = t2 & wordMask;
                t3 = t3 ^ rotationTable[q/4];
                t2 = rotateRight(9, t2);
                t3 = t3 + t2;
                p = (p + t3) & wordMask;
                t4 = t4 + rotationTable[p/4];
                t3 = rotateRight(9, t3);
                t4 = t4 ^ t3;
                q = (q + t4) & wordMask;
                t1 = t1 ^ rotationTable[q/4];
                t4 = rotateRight(9, t4);
                t1 = t1 + t4;
                p = (p + t1) & wordMask;
                t2 = t2 ^ rotationTable[p/4];
                t1 = rotateRight(9, t1);
                q = (q + t2) & wordMask;
                t3 = t3 + rotationTable[q/4];
                t2 = rotateRight(9, t2);
                p = (p + t3) & wordMask;
                t4 = t4 ^ rotationTable[p/4];
                t3 = rotateRight(9, t3);
                q = (q + t4) & wordMask;
                t1 = t1 + rotationTable[q/4];
                t4 = rotateRight(9, t4);

                writeIntLE(t2 + keyTable[i++], block, a);
                a += 4;
                writeIntLE(t3 ^ keyTable[i++], block, a);
                a += 4;
                writeIntLE(t4 + keyTable[i++], block, a);
                a += 4;
                writeIntLE(t1 ^ keyTable[i++], block, a);
                a += 4;

                if (k == 0) {
                    t1 = t1 + n1;
                    t2 = t2 + n2;
                    t3 = t3 ^ n1;
                    t4 = t4 ^ n2;
                }
                else {
                    t1 = t1 + n3;
                    t2 = t2 + n4;
                    t3 = t3 ^ n3;
                    t4 = t4 ^ n4;
                }
            }
        }
        return(block_count + 4);
    }

    /**
    * Returns the length of key in bits
    * @param key cryptographic key
    * @return size of key in bits
    * @exception InvalidKeyException if the key is improper/corrupted
    */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return((key.getEncoded().length)*8);
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrapped = null;
        try {
            byte encoded[] = key.getEncoded();
            if ((encoded == null) || (encoded.length == 0))
                {   throw new InvalidKeyException(strings[1]);    }

            wrapped = engineDoFinal(encoded, 0, encoded.length);

        } catch (BadPaddingException e) { /* ignore */ }
        return wrapped;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
        String algorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte[] encodedKey;

        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encodedKey, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encodedKey, algorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encodedKey, algorithm);
            break;
        default:
            break;
        }
        return key;
    }
}
