/*
 * Computes the GCM GHASH function behind the MessageDigestSpi interface. Input is cut into 16-byte
 * blocks, and each block is folded into a running state as state = (state XOR block) · H in
 * GF(2^128). setupH must run first: it copies the 16-byte subkey H and builds a 256-entry table of
 * byte-multiples of H that multiplyH uses. A static reduction table is built once when the class
 * loads. Partial input waits in a buffer; engineDigest zero-pads and folds it in, returns the
 * 16-byte state and clears the state, while H and its table stay for the next message.
 */
package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

// GHASH function of GCM exposed as a message digest; the hash subkey H
// is set with setupH.

public final class GhashMD extends MessageDigestSpi {

    /**
     * With 0xe1 as the first byte and the other bytes zero, this is the element that x^128 reduces
     * to under GCM bit order; gfMultiply folds it in after each shift, and the static table uses
     * it as the multiplier.
     */
    private final static byte REDUCTION_CONSTANT = (byte)0xe1;
    private final static byte FIELD_ONE_BYTE = (byte) 0x40;   // x^1 in GCM bit order
    private final static int BLOCK_SIZE = 16;
    private final static int DIGEST_SIZE = 16;
    /**
     * Indexed by the byte shifted off the low end in multiplyH; each entry holds the two bytes
     * that this byte reduces to once it is moved 128 bit positions on. Example: entry 0x80 is
     * {0xe1, 0x00}.
     */
    private static byte[][] reductionTable;
    /**
     * Running GHASH value, replaced by a new array at each block and at reset.
     */
    private byte[] hashState = new byte[BLOCK_SIZE];
    private byte[] blockCopy = new byte[BLOCK_SIZE];
    /**
     * Holds up to 15 pending input bytes; every path that empties it also zeroes it, so bytes past
     * bufferedBytes are zero and serve as the padding of a final short block.
     */
    private byte[] buffer;
    private int bufferedBytes;
    private long bitCount;

    private byte[] hashKey = new byte[BLOCK_SIZE];
    /**
     * hashTable[b] is H times the field element whose first byte is b and whose other bytes are
     * zero; it stays null until setupH runs, so processing any block before then throws
     * NullPointerException.
     */
    private byte[][] hashTable;

    public GhashMD() {
        resetState();
    }


    private void resetState() {
        hashState = new byte[BLOCK_SIZE];
        buffer = new byte[BLOCK_SIZE];
        bitCount = 0;
        bufferedBytes = 0;
    }

    protected int engineGetDigestLength(){
        return DIGEST_SIZE;
    }

    protected byte[] engineDigest(){
        byte[] copy = new byte[DIGEST_SIZE];
        try{
            // The copy is exactly DIGEST_SIZE long at offset 0, so neither length check in the
            // three-argument form can throw here.
            engineDigest(copy, 0, copy.length);
        }catch(DigestException de){
            de.printStackTrace();
        }
        return copy;
    }

    protected int engineDigest(byte[] buffer, int offset, int len) throws DigestException {


        if (len < DIGEST_SIZE)
            throw new DigestException(strings[1]);
        if ((buffer.length - offset) < DIGEST_SIZE)
            throw new DigestException(strings[0]);

        // Buffered bytes form a final short block, padded to 16 bytes by the zero tail of
        // this.buffer. With nothing buffered no block is added, so an empty message yields 16 zero
        // bytes.
        if (bufferedBytes != 0) {
            processBlock(this.buffer);
        }
        System.arraycopy(this.hashState, 0, buffer, offset, DIGEST_SIZE);
        // Clears the state and the buffer but keeps hashKey and hashTable, so the next message
        // reuses the same H.
        resetState();
        return DIGEST_SIZE;
    }

    protected void  engineReset(){
        resetState();
    }

    protected void  engineUpdate(byte input){
        engineUpdate(new byte[]{input}, 0, 1);
    }

    protected void  engineUpdate(byte[] buffer, int offset, final int len){

        int copied = 0;
        // gap is the number of bytes that complete the current block. Example: with 10 buffered
        // and len 20, gap is 6; those 6 bytes complete a block, the 14 left are buffered, and
        // bufferedBytes becomes 14. With len 0 the loop never runs.
        int gap = (BLOCK_SIZE - bufferedBytes);
        bitCount += (long) (len * 8);

        while (copied < len) {


            if (gap <= (len-copied)) {
                System.arraycopy(buffer, copied+offset, this.buffer, this.bufferedBytes, gap);
                processBlock(this.buffer);
                // Zeroing here is what makes a later partial block zero padded.
                for (int i=0; i<BLOCK_SIZE; ++i){
                    this.buffer[i] = 0;
                }
                copied += gap;
                this.bufferedBytes = 0;
                gap = BLOCK_SIZE;
            } else {
                // This is final chunk 
                System.arraycopy(buffer, copied+offset, this.buffer, this.bufferedBytes, (len-copied));
                this.bufferedBytes += (len-copied);
                gap = (BLOCK_SIZE - this.bufferedBytes);
                break;
            }
        }
    }



    /**
     * Works on a snapshot of the input; multiplyH returns a new array that replaces hashState.
     */
    private void processBlock(byte[] input) {

        System.arraycopy(input, 0, blockCopy, 0, BLOCK_SIZE);

        for (int i=0; i<blockCopy.length; i++ ) {
            hashState[i] = (byte) (hashState[i] ^ blockCopy[i]);
        }

        hashState = multiplyH(hashState);

    }

    /**
     * Copies BLOCK_SIZE bytes of key, so key must hold at least 16 bytes, then rebuilds the table
     * for the new H. Calling it between blocks changes H for the rest of the message.
     */
    public void setupH(byte[] key){

        if (this.hashKey == null) {
            this.hashKey = new byte[key.length];
        }

        System.arraycopy(key, 0, this.hashKey, 0, hashKey.length);

        buildHashTable();

    }

    private void buildHashTable() {
        hashTable = new byte[256][BLOCK_SIZE];

        // Byte 0x80 sets only the first bit, which in GCM order is the constant 1, so entry 128 is
        // H itself.
        System.arraycopy(hashKey, 0, hashTable[128], 0, BLOCK_SIZE);

        // Each halving moves the set bit one place right, which adds one factor of x: entry 64 is
        // H·x, down to entry 1, which is H·x^7.
        for (int i=64; i>0; i/=2) {
            hashTable[i] = gfMultiply(hashTable[2*i], FIELD_ONE_BYTE);
        }

        // The other entries follow by linearity: for a power of two i and j < i, entry i+j is
        // entry i XOR entry j; for example entry 0xC0 is entry 128 XOR entry 64. Entry 0 stays all
        // zero.
        for (int i=2; i<hashTable.length; i*=2) {
            for (int j=1; j<i; j++) {
                for (int c=0; c<hashTable[i+j].length; c++) {
                    hashTable[i+j][c] = (byte)((hashTable[i][c] ^ hashTable[j][c])&0xFF);
                }
            }
        }
    }

    /**
     * Multiplies input by H using Horner's rule over bytes, last byte first: add the table entry
     * for the byte, then multiply by x^8 by shifting one byte right and folding the dropped byte
     * back in through reductionTable. Byte 0 is added last with no shift, since it carries the
     * lowest powers.
     */
    private byte[] multiplyH(byte[] input)
    {
        byte[] Z = new byte[BLOCK_SIZE];

        for (int i=BLOCK_SIZE-1; i>0; i--) {
            for (int j=0; j<Z.length; j++) {
                Z[j] = (byte)(Z[j] ^ hashTable[input[i]&0xFF][j]);
            }
            int toxor = (Z[BLOCK_SIZE-1] & 0xFF);

            for (int j=BLOCK_SIZE-1; j>0; j--) {
                Z[j] = Z[j-1];
            }
            // After the byte shift Z[0] still holds the old first byte, so it is overwritten
            // rather than XORed with the first reduction byte; the second reduction byte goes into
            // Z[1].
            Z[0] = reductionTable[toxor][0];
            Z[1] ^= (reductionTable[toxor][1]);
        }
        for (int j=0; j<Z.length; j++) {
            Z[j] ^= hashTable[input[0]&0xFF][j];
        }
        return Z;
    }

    static {
        // Entry i is byte i, placed as the first byte, times the 0xe1 element; the product has
        // degree at most 14, so only the first two bytes can be nonzero, and only those are kept.
        reductionTable = new byte[256][2];
        for (int i=0; i<256; i++) {
            byte[] h = new byte[BLOCK_SIZE];
            h[0] = (byte)i;

            byte[] tmp = gfMultiply(h, REDUCTION_CONSTANT);
            System.arraycopy(tmp, 0, reductionTable[i], 0, 2);
        }
    }

    /**
     * Multiplies x bit by bit by the element whose first byte is b. For each of the 128 bits of x
     * in order, it adds V when the bit is set, then multiplies V by x by shifting right and, if a
     * bit fell off the end, XORing 0xe1 into the first byte. With b = 0x40 the result is x times
     * the first argument.
     */
    private static byte[] gfMultiply(byte[] x, byte b)
    {
        byte[] Z = new byte[BLOCK_SIZE];
        byte[] V =  new byte[BLOCK_SIZE];

        V[0] = b;

        for (int i = 0; i<128; i++) {
            // if bit i is one
            if (getBit(x, i)) {
                for (int j=0; j<Z.length; j++) {
                    Z[j] ^= V[j];
                }
            }
            boolean lsb = getBit(V,127);
            shiftRight(V);
            if (lsb) V[0] ^= REDUCTION_CONSTANT;
        }
        return Z;
    }

    private static boolean getBit(byte[] in, int index)
    {
        // Bit 0 is the most significant bit of byte 0, as GCM orders bits. Example: index 9 reads
        // byte 1 shifted right by 6.
        int p = index/8;
        int r = index%8;
        return (((in[p] >>> (7 - r)) &1) != 0);
    }

    private static void shiftRight(byte[] B)
    {
        // Shifts the whole array one bit toward higher indices, carrying each byte's low bit into
        // the top of the next byte. The last byte's low bit is lost, so gfMultiply reads it before
        // calling. Example: {0x01, 0x00} becomes {0x00, 0x80}.
        byte bit = 0;
        for (int i=0; i<B.length; i++) {
            byte b = (byte) ((B[i]&1) << 7);
            B[i] = (byte) (((B[i]&0xFF) >>> 1));
            B[i] |= bit;
            bit = b;
        }
    }


    /**
     * Messages for the DigestException checks, decoded once when the class loads.
     */
    private static final String strings[];
    static {
        String encoded[] = { "", "" };
        String s [] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
            s[n] = decodeString(encoded[n]);
        strings = s;
    }

    // XOR-decodes an embedded string with a repeating 5-value mask
    private static String decodeString(String value) {
        char buffer[] = value.toCharArray();
        for (int i = 0; i < buffer.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 42;
                    break;
            }
            // Applying the same XOR twice restores the char, so one routine serves both
            // directions.
            buffer[i] = (char) (buffer[i] ^ mask);
        }
        return new String(buffer).intern();
    }
}
