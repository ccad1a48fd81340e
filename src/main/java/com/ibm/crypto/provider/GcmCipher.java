/*
 * Performs authenticated encryption and decryption by passing the IV, data, AAD and tag to a GCTR
 * instance's gcm_ae and gcm_ad. The fields iv, aad, tag and tagLength are shared by init, the
 * setters, encrypt and decrypt. Call init(Key, AlgorithmParameterSpec) first. setAAD and setTag
 * are optional before a call. encrypt leaves its tag in the field, and decrypt checks against
 * whatever tag the field holds at that moment.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

final class GcmCipher extends AuthCipherBase
    implements AeadEngine
{
    GcmCipher()
    {
        // The value -1 means no tag length has been set yet. A later init or setTag replaces it.
        tagLength = -1;
    }

    @Override
    int getBlockSize()
    {
        return 16;
    }

    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        // This form always throws because it provides no IV or tag length. Callers must use
        // init(Key, AlgorithmParameterSpec).
        throw new ProviderException(strings[1]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // A new GCTR is built on every init, so nothing from an earlier key carries over. The key
        // is installed before the parameters are checked.
        ctr = new GCTR();
        ctr.initKey(key);
        if (params instanceof GCMParameterSpec)
        {
            iv = ((GCMParameterSpec)params).getIV().clone();
            // tagLength is in bits. decrypt divides it by 8, and setTag multiplies a byte count by
            // 8.
            tagLength = ((GCMParameterSpec)params).getTLen();
        }
        else
        {
            // Any other spec type is rejected, including null.
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
    }

    @Override
    void encrypt(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, ShortBufferException
    {
        // The working copies are sized to inLen. When inLen is 0 both arrays are empty and nothing
        // is copied.
        byte encryptBuffer[] = new byte[inLen];
        byte cipherBuffer[] = new byte[inLen];
        if (inLen > 0)
        {
            System.arraycopy(in, inOfs, encryptBuffer, 0, inLen);
            System.arraycopy(out, outOfs, cipherBuffer, 0, inLen);
        }
        try
        {
            // If no AAD was set, zero bytes of AAD are authenticated.
            if (aad == null)
                aad = new byte[0];
            ctr.setT(tagLength);
            tag = ctr.gcm_ae(iv, encryptBuffer, aad, cipherBuffer).clone();
            try
            {
                System.arraycopy(cipherBuffer, 0, out, outOfs, inLen);
                // The output holds the ciphertext in out[outOfs, outOfs+inLen) followed directly
                // by the tag. For example, 32 input bytes with a 16-byte tag need 48 bytes of room
                // from outOfs.
                System.arraycopy(tag, 0, out, outOfs + inLen, tag.length);
            }
            catch(ArrayIndexOutOfBoundsException ex)
            {
                // Running past the end of out while writing is reported as a ShortBufferException.
                throw new ShortBufferException(ex.getMessage());
            }
        }
        finally 
        {
            // The plaintext copy is zeroed on both the normal path and the exception path.
            Arrays.fill(encryptBuffer, (byte)0);
        }
    }

    @Override
    void decrypt(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, AEADBadTagException
    {
        try
        {
            // The last tagLength/8 input bytes are dropped as the tag. For example, inLen 48 with
            // tagLength 128 leaves 32 ciphertext bytes. The check uses the tag held in the field,
            // not the dropped bytes.
            byte decryptBuffer[] = new byte[inLen - tagLength / 8];
            System.arraycopy(in, inOfs, decryptBuffer, 0, inLen - tagLength / 8);
            if (aad == null)
                aad = new byte[0];
            ctr.setT(tagLength);
            byte plain[] = ctr.gcm_ad(iv, decryptBuffer, aad, tag);
            System.arraycopy(plain, 0, out, outOfs, plain.length);
            // The plaintext is zeroed once it has been copied to out.
            Arrays.fill(plain, (byte)0);
        }
        catch(InvalidAlgorithmParameterException ex)
        {
            // A parameter failure from gcm_ad is raised as an IllegalBlockSizeException.
            throw new IllegalBlockSizeException(ex.getMessage());
        }
    }

    protected byte[] getTag()
    {
        // The getters return copies, so callers cannot change the internal arrays.
        return tag.clone();
    }

    protected void setTag(byte tag[])
    {
        this.tag = tag.clone();
        // The length follows the given tag. For example, a 12-byte tag sets tagLength to 96.
        tagLength = tag.length * 8;
    }

    protected byte[] getIV()
    {
        return iv.clone();
    }

    protected void setIV(byte iv[])
    {
        this.iv = iv.clone();
    }

    protected byte[] getAAD()
    {
        return aad.clone();
    }

    protected void setAAD(byte aad[])
    {
        // A null argument becomes an empty array. Otherwise a copy of the argument is stored.
        if (aad == null)
            this.aad = new byte[0];
        else
        {
            if (aad.length == 0)
                this.aad = new byte[0];
            this.aad = aad.clone();
        }
    }

    private byte iv[];
    private byte aad[];
    private byte tag[];
    private GCTR ctr;
    private int tagLength;
    private static final String strings[];

    static 
    {
        String as[] = new String[2];
        as[0] = (new String(decode("".toCharArray()))).intern();
        as[1] = (new String(decode("".toCharArray()))).intern();
        strings = as;
    }

    // Reverses the XOR obfuscation applied to the embedded strings.
    private static char[] decode(char chars[])
    {
        // The array is changed in place, and the same array is returned.
        int k = chars.length;
        for(int l = 0; k > l; l++)
        {
            char c = chars[l];
            switch(l % 5)
            {
            default:
                c ^= 0x49;
                break;

            case 0:
                c ^= 8;
                break;

            case 1:
                c ^= 0x72;
                break;

            case 2:
                c ^= 0x1a;
                break;

            case 3:
                c ^= 0x46;
                break;
            }
            chars[l] = c;
        }

        return chars;
    }
}
