/*
 * Computes an HMAC with a 64-byte block over a MessageDigest looked up by algorithm and provider
 * name. engineInit derives the inner and outer pads from the secret key. The update methods feed
 * message bytes after the inner pad. engineDoFinal hashes the inner result again behind the outer
 * pad. The digest and padPending span the whole message, so init must precede updates, and a final
 * or reset call starts a new message under the same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

// The hmac-sha1 process
//
// 1. append zeros to the end of K to create a B byte string
//    (e.g., if K is of length 20 bytes and B=64, then K is
//    appended with 44 zero bytes)
//
// 2. XOR (bitwise exclusive-OR) the B byte string with ipad
//
// 3. append the stream of data 'text' to the B byte string resulting
//    from step 2
//
// 4. apply SHA1 to the stream generated in step 3
//
// 5. XOR (bitwise exclusive-OR) the B byte string with opad
//
// 6. append the result from step 4 to step 5
//
// 7. apply SHA1 to the stream generated in step 6 and output
//    the result

public final class HmacSHA1 extends MacSpi implements Cloneable
{
    /**
     * Shared by key hashing, the inner pass and the outer pass; between calls it holds the partly
     * hashed message.
     */
    private MessageDigest digest;

    /**
     * Filled by engineInit with key XOR 0x36 and key XOR 0x5C over the full 64-byte block, and
     * reused for every later message.
     */
    private byte [] innerPad;
    private byte [] outerPad;

    /**
     * Marks that the current message has not yet absorbed the inner pad.
     */
    private boolean padPending = true;

    private final static int digestLength = 20;
    private final static int blockLength = 64;

    public
    HmacSHA1() throws NoSuchAlgorithmException
    {
        try {
            // Per MessageDigest.getInstance, strings[4] names the algorithm and strings[3] the
            // provider; both lookup failures are rethrown unchecked with only the message kept.
            digest = MessageDigest.getInstance (strings [4], strings [3]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException (e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException (e.getMessage());
        }
        innerPad = new byte [blockLength];
        outerPad = new byte [blockLength];
        // When IBMJCE.isVerified rejects this class, the constructor throws SecurityException even
        // after the digest and pads are built.
        if (! IBMJCE.isVerified (getClass()))
            throw new SecurityException (strings [2]);
    }

    protected int
    engineGetMacLength()
    {
        // Returns the digest's reported length; the digestLength constant plays no part.
        return digest.getDigestLength();
    }

    protected void
    engineInit (java.security.Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        byte [] keyCopy;
        if (! (key instanceof javax.crypto.SecretKey)) {
            throw new InvalidKeyException (strings [1]);
        }

        byte [] keyMaterial = key.getEncoded();

        if (keyMaterial == null || keyMaterial.length == 0)
            throw new InvalidKeyException (strings [0]);

        // Resetting first keeps a half-fed message out of the key hash below, since digest(byte[])
        // appends to pending bytes. It also rearms padPending for the new key.
        engineReset();

        // Only keys longer than 64 bytes are hashed. The digest output is then zero-padded like
        // any short key, e.g. a 30-byte key is copied and followed by 34 zero bytes.
        if (keyMaterial.length > blockLength) {
            keyMaterial = digest.digest (keyMaterial);
        }

        // A key of exactly 64 bytes is used without copying, so keyCopy aliases keyMaterial.
        if (keyMaterial.length == blockLength) {
            keyCopy = keyMaterial;
        } else {
            keyCopy = new byte [blockLength];
            System.arraycopy (keyMaterial, 0, keyCopy, 0, keyMaterial.length);
            for (int i = keyMaterial.length; i < blockLength; i++) {
                keyCopy [i] = 0;
            }
        }

        for (int i = 0; i < blockLength; i++) {
            innerPad [i] = (byte)(keyCopy [i] ^ 0x36);
            outerPad [i] = (byte)(keyCopy [i] ^ 0x5C);
        }

        // Key bytes are wiped after the pads are derived; the identity check avoids wiping the
        // same array twice.
        for (int i = 0; i < keyMaterial.length; i++) {
            keyMaterial [i] = 0;
        }
        if (keyCopy != keyMaterial) {
            for (int i = 0; i < keyCopy.length; i ++) {
                keyCopy [i] = 0;
            }
        }

        keyMaterial = null;
        keyCopy = null;
    }

    protected void
    engineUpdate (byte input)
    {
        // Feeding the inner pad on the first byte of a message means neither reset nor init has to
        // touch the digest beyond resetting it.
        if (padPending) {
            digest.update (innerPad);
            padPending = false;
        }
        digest.update (input);
    }

    protected void
    engineUpdate (byte input [], int offset, int length)
    {
        if (padPending) {
            digest.update (innerPad);
            padPending = false;
        }
        digest.update (input, offset, length);
    }

    protected byte []
    engineDoFinal()
    {
        byte [] finalDigest;
        // An update-free message still absorbs the inner pad here, so the empty message has a
        // defined MAC. Otherwise the flag is set back for the next message.
        if (padPending) {
            digest.update (innerPad);
        } else {
            padPending = true;
        }
        // digest() both returns the inner hash and resets the digest, so the outer pad begins a
        // clean hash. digest(finalDigest) leaves it reset again for the next message.
        finalDigest = digest.digest();
        digest.update (outerPad);
        return digest.digest (finalDigest);
    }

    protected void
    engineReset()
    {
        digest.reset();
        padPending = true;
    }

    public Object
    clone()
    {
        HmacSHA1 that = null;

        try {
            that = (HmacSHA1) super.clone();
            // Copying the digest and both pads lets the clone and the original continue
            // independently, including mid-message.
            that.digest = (MessageDigest) digest.clone();
            that.innerPad = innerPad.clone();
            that.outerPad = outerPad.clone();
            that.padPending = padPending;
        } catch (CloneNotSupportedException e) {
            // This should never happen in normal cases
        }
        return that;
    }

    private static final String[] strings;
    // XOR-decodes the masked string table
    static {
        String values[] = new String[5];
        String decodeClass = "";
        int strindex = 0;
        // Each pass XORs the characters with a five-position repeating key and interns the result.
        // The switch advances through slots 0 to 4, and the default branch stops the loop once all
        // five are set.
        do {
            char[] charArray = decodeClass.toCharArray();
            int length = charArray.length;
            for(int i = 0; i < length; i++)
                charArray[i] ^= ((i%5)==0 ? 43 : ((i%5)==1 ? 102 : ((i%5)==2 ? 100 : ((i%5)==3 ? 3 : 71))));
            values[strindex] = new String(charArray).intern();
            switch(strindex) {
            case 0:
                decodeClass = "";
                strindex = 1;
                break;
            case 1:
                decodeClass = "";
                strindex = 2;
                break;
            case 2:
                decodeClass = "";
                strindex = 3;
                break;
            case 3:
                decodeClass = "";
                strindex = 4;
                break;
            default:
                strindex = -1;
            }
        } while(strindex >= 0);
        strings = values;
    }
}
