package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the Blowfish encryption algorithm with various modes
 * and padding schemes.
 */

final public class BlowfishCipher extends CipherSpi implements CipherMarker
{

    /* The mode being used to get data encrypted */
    private CipherMode mode;
    private int modeId;
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB_BITS = 2;
    private static final int MODE_OFB_BITS = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;

    /* The Padding instance used in this cipher instance */
    private Padding padding;

    /* Space used to store input that awaits for the later encipher. */
    private byte[] buffer;

    /* Number of bytes processed as one unit; 8 unless a feedback size was set. */
    private int blockSize;

    /* Number of bytes currently held in buffer. */
    private int bufferedLength;

    /* Bytes held back from update when using CTS mode. */
    private int holdback;

    /* Bytes left until the next 8-byte boundary when blockSize is not 8. */
    private int residue = 8;

    private boolean decrypting;

    /* The cipher engine being wrapped. */
    private CipherMode engine;

    /* Strings used by this cipher, decoded at class load. */
    private static final String[] strings;
    static
    {
        String[] temp = new String[38];
        int tempIndex = 0;
        int diff = -1;
        String s = "";
        for(;;) {
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++)
                chars[i] ^= (i % 5) == 0 ? 0x21 : (i % 5) == 1 ? 0x7d : (i % 5) == 2 ? 0x9 : (i % 5) == 3 ? 0x34 : 0x4b;
            String t = new String(chars).intern();
            switch (diff) {
                case 0: temp[tempIndex] = t; tempIndex = 2; s = ""; diff = 1; continue;
                case 1: temp[tempIndex] = t; tempIndex = 3; s = ""; diff = 2; continue;
                case 2: temp[tempIndex] = t; tempIndex = 4; s = ""; diff = 3; continue;
                case 3: temp[tempIndex] = t; tempIndex = 5; s = ""; diff = 4; continue;
                case 4: temp[tempIndex] = t; tempIndex = 6; s = ""; diff = 5; continue;
                case 5: temp[tempIndex] = t; tempIndex = 7; s = ""; diff = 6; continue;
                case 6: temp[tempIndex] = t; tempIndex = 8; s = ""; diff = 7; continue;
                case 7: temp[tempIndex] = t; tempIndex = 9; s = ""; diff = 8; continue;
                case 8: temp[tempIndex] = t; tempIndex = 10; s = ""; diff = 9; continue;
                case 9: temp[tempIndex] = t; tempIndex = 11; s = ""; diff = 10; continue;
                case 10: temp[tempIndex] = t; tempIndex = 12; s = ""; diff = 11; continue;
                case 11: temp[tempIndex] = t; tempIndex = 13; s = ""; diff = 12; continue;
                case 12: temp[tempIndex] = t; tempIndex = 14; s = ""; diff = 13; continue;
                case 13: temp[tempIndex] = t; tempIndex = 15; s = ""; diff = 14; continue;
                case 14: temp[tempIndex] = t; tempIndex = 16; s = ""; diff = 15; continue;
                case 15: temp[tempIndex] = t; tempIndex = 17; s = ""; diff = 16; continue;
                case 16: temp[tempIndex] = t; tempIndex = 18; s = ""; diff = 17; continue;
                case 17: temp[tempIndex] = t; tempIndex = 19; s = ""; diff = 18; continue;
                case 18: temp[tempIndex] = t; tempIndex = 20; s = ""; diff = 19; continue;
                case 19: temp[tempIndex] = t; tempIndex = 21; s = ""; diff = 20; continue;
                case 20: temp[tempIndex] = t; tempIndex = 22; s = ""; diff = 21; continue;
                case 21: temp[tempIndex] = t; tempIndex = 23; s = ""; diff = 22; continue;
                case 22: temp[tempIndex] = t; tempIndex = 24; s = ""; diff = 23; continue;
                case 23: temp[tempIndex] = t; tempIndex = 25; s = ""; diff = 24; continue;
                case 24: temp[tempIndex] = t; tempIndex = 26; s = ""; diff = 25; continue;
                case 25: temp[tempIndex] = t; tempIndex = 27; s = ""; diff = 26; continue;
                case 26: temp[tempIndex] = t; tempIndex = 28; s = ""; diff = 27; continue;
                case 27: temp[tempIndex] = t; tempIndex = 29; s = ""; diff = 28; continue;
                case 28: temp[tempIndex] = t; tempIndex = 30; s = ""; diff = 29; continue;
                case 29: temp[tempIndex] = t; tempIndex = 31; s = ""; diff = 30; continue;
                case 30: temp[tempIndex] = t; tempIndex = 32; s = ""; diff = 31; continue;
                case 31: temp[tempIndex] = t; tempIndex = 33; s = ""; diff = 32; continue;
                case 32: temp[tempIndex] = t; tempIndex = 34; s = ""; diff = 33; continue;
                case 33: temp[tempIndex] = t; tempIndex = 35; s = ""; diff = 34; continue;
                case 34: temp[tempIndex] = t; tempIndex = 36; s = ""; diff = 35; continue;
                case 35: temp[tempIndex] = t; tempIndex = 37; s = ""; diff = 36; continue;
                case 36: temp[tempIndex] = t; strings = temp; break;
                default: temp[tempIndex] = t; tempIndex = 1; s = ""; diff = 0; continue;
            }
            break;
        }
    }


    /**
     * Constructs a new BlowfishCipher with the default mode and padding.
     */
    public BlowfishCipher()
    {
        if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[4]);

        try
        {
            initEngine();
            blockSize = 8;
            buffer    = new byte[16];
            modeId = MODE_ECB;
            ECBMode m = new ECBMode();
            m.setCipher(engine);
            mode = m;
            padding = new PKCS5Padding();
        }
        catch (NoSuchAlgorithmException e) {}
    }


    /**
     * Creates a new BlowfishCipher object with specified mode name and
     * padding scheme name.
     *
     * @param modeName the mode name of this BlowfishCipher.
     * @param paddingName the padding scheme name of this BlowfishCipher.
     * @exception NoSuchAlgorithmException If the specified mode name
     * can't be recognized by this BlowfishCipher.
     * @exception NoSuchPaddingException If the specified padding scheme name
     * can't be recognized by this BlowfishCipher.
     */
    public BlowfishCipher(String modeName, String paddingName)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[4]);

        initEngine();
        blockSize = 8;
        buffer    = new byte[16];
        if (modeName.equalsIgnoreCase(strings[5]))
        {
            modeId = MODE_ECB;
            ECBMode m = new ECBMode();
            m.setCipher(engine);
            mode = m;
        }
        else
            engineSetMode(modeName);

        if (paddingName.equalsIgnoreCase(strings[25]))
            padding = new PKCS5Padding();
        else
            engineSetPadding(paddingName);
    }


    /* Initiates the engine field of this Cipher instance. */
    private void initEngine()
    {
        engine = new BlowfishEngine();
    }


     /**
     * Sets the mode of this BlowfishCipher.
     *
     * @param modeName the mode name.
     * @exception NoSuchAlgorithmException If the specified mode name
     * can't be understood.
     */
    @Override
    protected void engineSetMode(String modeName)
        throws NoSuchAlgorithmException
    {
        if (modeName == null)
            throw new NoSuchAlgorithmException(strings[11]);

        String upperMode = modeName.toUpperCase(Locale.ENGLISH);
        if(upperMode.equals(strings[5]))
        {
            return;
        }else if(upperMode.equals(strings[10]))
        {
            modeId = MODE_CBC;
            CbcMode mode = new CbcMode();
            mode.setCipher(engine);
            this.mode = mode;
        }else if (upperMode.equals(strings[7]))
        {
            modeId = MODE_CTS;
            mode = new CtsFeedbackCipher(engine);
            holdback = 9; 
            padding = null;
        }else if(upperMode.startsWith(strings[9])){    		
            modeId = MODE_CFB_BITS;
            blockSize = parseFeedbackBits(modeName, strings[9].length(), 8); 
            FeedbackCipherImpl feedbackCipher = new FeedbackCipherImpl(blockSize);
            feedbackCipher.setCipher(engine);
            mode = feedbackCipher;
        }else if (upperMode.startsWith(strings[14])) {
            modeId = MODE_OFB_BITS;
            blockSize = parseFeedbackBits(modeName, strings[14].length(), 8); 
            OFBMode ofbCipher = new OFBMode(blockSize);
            ofbCipher.setCipher(engine);
            mode = ofbCipher;
        }else if (upperMode.equals(strings[13]))
        {
        	modeId = MODE_PCBC;
            CTRMode pcbcCipher = new CTRMode();
            pcbcCipher.setCipher(engine);
            mode = pcbcCipher;        	
        }else if (upperMode.equals(strings[8])){
            modeId = MODE_CTR;
            CipherFeedbackMode2 ctrCipher = new CipherFeedbackMode2();
            ctrCipher.setCipher(engine);
            mode = ctrCipher;
            blockSize = 1;
            padding = null;			
		}else
            throw new NoSuchAlgorithmException(strings[6]
                                               + modeName + strings[12]);
    }

    private static int parseFeedbackBits(String modeName, int beginIndex, int defaultValue)
    		throws NoSuchAlgorithmException{
	    if(modeName.length() > beginIndex){
	    		int bits = defaultValue;
	            try{
	            	String modeBits = modeName.substring(beginIndex);
	            	bits = Integer.valueOf(modeBits);
	            	
	            	//need to make sure the value is divisible by 8
	            	//Also size must be at least 1 and less than or equal to the default value
	            	if(bits % 8 != 0 || (bits = bits >> 3) < 1 || bits > defaultValue){
	            		throw new NoSuchAlgorithmException(strings[36] 
	          				   + modeName);
	            	}
	            }catch (NumberFormatException e){
	               throw new NoSuchAlgorithmException(strings[37]
													    + modeName + strings[29]
													    );
	               
	            }
	            return bits;
	     }
	    return defaultValue;
    }
    
   
    /**
     * Sets the padding scheme of this BlowfishCipher.
     *
     * @param paddingName the padding scheme name.
     * @exception NoSuchPaddingException If the specified padding scheme name
     * can't be understood.
     */
    @Override
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        if (paddingName == null)
            throw new NoSuchPaddingException(strings[28]);

        if (paddingName.equalsIgnoreCase(strings[26]))
            padding = null;
        else if (paddingName.equalsIgnoreCase(strings[31]))
            padding = new ISO10126Padding(8);
        else if (paddingName.equalsIgnoreCase(strings[25]))
        {
            if (mode != null && (modeId == MODE_CTR || modeId == MODE_CTS))
            {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[8] : strings[7]) +
                                                 strings[27]);
            }
        }
        else
            throw new NoSuchPaddingException(strings[30] + paddingName +
                                             strings[29]);
    }


    /**
    * Returns the blocksize of this BlowfishCipher.
    * It is always 8. 
    */
    @Override
    protected int engineGetBlockSize()
    {
        return 8;
    }


    /**
     * Returns the length in bytes that an output buffer would need to be
     * given this length and the underlying padding requirements.
     *
     * @param inputLen the length of the next chunk of input to be processed.
     * @return the required output length in bytes.
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        int ret = bufferedLength + inputLen;
        if (padding != null)
        {
            if (!decrypting)
            {
                if (blockSize != 8)
                {
                    if (ret < residue)
                        return residue;
                    else
                        return ret + 8 - ((ret - residue) % 8);
                }
                else
                    ret += padding.padLength(ret);
            }
        }
        return ret;
    }


    /**
     * Returns the IV this BlowfishCipher uses.
     *
     * @return the IV this BlowfishCipher uses.
     */
    @Override
    protected byte[] engineGetIV()
    {
        if(modeId == MODE_ECB)
            return null;
        return ((FeedbackCipher)mode).getIV();
    }


    /**
     * Returns the parameters this BlowfishCipher uses.
     *
     * @return the parameters this BlowfishCipher uses.
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        IvParameterSpec paramSpec = null;

        if(modeId == MODE_ECB)
            return null;

        byte[] iv = engineGetIV();
        if (iv == null)
            return null;

        paramSpec = new IvParameterSpec(iv);
        AlgorithmParameters params;
        try
        {
            params = AlgorithmParameters.getInstance(strings[34], strings[33]);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(strings[32]);
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(strings[32]);
        }

        try
        {
            params.init(paramSpec);
        }
        catch (InvalidParameterSpecException ipse)
        {
            throw new RuntimeException(strings[35]);
        }

        return params;
    }


    /**
     * Sets this BlowfishCipher with the given parameters.
     *
     * @param opmode     Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
     *                    Cipher.WRAP_MODE or Cipher.UNWRAP_MODE
     * @param key        the key.
     * @param random     the SecureRandom to be used for generating
     *                   IV if no IV is provided. If this is NULL, then
     *                   system-provided source of randomness will be used.
     * @exception InvalidKeyException Thrown if the given key is something
     *                    that the underlying Cipher algorithm does not support.
     *                    Or, the given opmode needs an IV and no IV presents.
     */
    @Override
    protected void engineInit(int opmode,
                              Key key, SecureRandom random)
        throws InvalidKeyException
    {
        decrypting = opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE;

        if (decrypting && modeId != MODE_ECB)
            throw new InvalidKeyException(strings[22]);

        if (key == null)
            throw new InvalidKeyException(strings[21]);

        bufferedLength = 0;
        residue = 8;

        if(modeId == MODE_ECB)
        {
            mode.init(key);
            return;
        }
        else if(modeId == MODE_CTR)
            decrypting = false;

        byte[] iv = new byte[8];
        SecureRandom r = null;
        if(random == null)
        {
            r = new SecureRandom();
        }
        else
            r = random;
        r.nextBytes(iv);
        IvParameterSpec paramSpec = new IvParameterSpec(iv);

        try{
            mode.init(key, paramSpec);
        }catch(InvalidAlgorithmParameterException e){}
    }


    /**
     * Sets this BlowfishCipher with the given parameters.
     *
     * @param opmode     Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
     *                    Cipher.WRAP_MODE or Cipher.UNWRAP_MODE
     * @param key        the key.
     * @param params     the parameters.
     * @param random     the SecureRandom to be used for generating
     *                   IV or diviersifying bytes if no IV is provided.
     *                   If this is NULL, then no IV is generated.
     * @exception InvalidKeyException Thrown if the given key is something
     *                    that the underlying Cipher algorithm does not support.
     *                    Or, the given opmode needs an IV and no IV presents.
     */
    @Override
    protected void engineInit(int opmode,
                              Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        decrypting = opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE;

        if (decrypting && modeId != MODE_ECB && params == null)
            throw new InvalidAlgorithmParameterException(strings[22]);

        if (key == null)
            throw new InvalidKeyException(strings[21]);

        bufferedLength = 0;
        residue = 8;
        if(modeId == MODE_ECB)
        {
            mode.init(key);
            return;
        }
        else if(modeId == MODE_CTR)
            decrypting = false;

        if(params != null)
        {
            if (!(params instanceof IvParameterSpec))
                throw new InvalidAlgorithmParameterException(strings[0]);
            mode.init(key, params);
        }
        else if (random == null)
        {
            mode.init(key);
        }
        else
        {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            IvParameterSpec paramSpec = new IvParameterSpec(iv);
            mode.init(key, paramSpec);
        }
    }


    /**
     * Sets this BlowfishCipher with the given parameters.
     *
     * @param opmode     Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
     *                   Cipher.WRAP_MODE or Cipher.UNWRAP_MODE
     * @param key        the key.
     * @param params     the algorithm parameters.
     * @param random     the SecureRandom to be used for generating
     *                   IV or diviersifying bytes if no IV is provided.
     * @exception InvalidKeyException Thrown if the given key is something
     *                    that the underlying Cipher algorithm does not support.
     *                    Or, the given opmode needs an IV and no IV presents.
     */
    @Override
    protected void engineInit(int opmode,
                              Key key, AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec paramSpec = null;
        try
        {
            if (params != null)
                paramSpec =
                    params.getParameterSpec(IvParameterSpec.class);

        }
        catch (InvalidParameterSpecException ipse)
        {
            throw new InvalidAlgorithmParameterException(strings[0]);
        }

        engineInit(opmode, key, paramSpec,
                   random);
    }


    /**
     * Continues multiple-part enciphering/deciphering.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in in where the input starts.
     * @param inputLen the input length.
     * @return the new buffer with the result bytes.
     */
    @Override
    protected byte[] engineUpdate(byte[] input,
                                  int inputOffset, int inputLen)
    {
        byte[] output = null;
        try
        {
            output = new byte[engineGetOutputSize(inputLen)];
            int len = engineUpdate(input, inputOffset, inputLen,
                                   output, 0);
            if (len == output.length)
                return output;

            byte[] result = new byte[len];
            System.arraycopy(output, 0, result, 0, len);

            if (decrypting)
                Arrays.fill(output, 0, len, (byte)0); // Sensitive info purged.

            output = result;
        }
        catch (ShortBufferException sbe0) { output = null; /* unexpected */ }
        return output;
    }


    /**
     * Continues multiple-part enciphering/deciphering.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in in where the input starts.
     * @param inputLen the input length.
     * @param output the buffer for the result.
     * @param outputOffset the offset in output where the result should be
     * stored.
     * @return the number of bytes stored in output.
     * @exception ShortBufferException If the given output buffer is too small
     * to hold the result.
     */
    @Override
    protected int engineUpdate(byte[] input,
                               int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException
    {
        byte[][] needsClearing = new byte[5][];
        int arraySpaceUsed = 0;
        try {
            if (input == output)
            {
                int dist = inputOffset - outputOffset;
                if ((dist < 0 && dist > -inputLen) || (dist >= 0 && dist < bufferedLength +
                   engineGetBlockSize()))
                {
                   byte[] tempInput = new byte[inputLen];
                   System.arraycopy(input, inputOffset, tempInput, 0, inputLen);
                   input = tempInput;
                   inputOffset = 0;
                   if(!decrypting)
                      needsClearing[arraySpaceUsed++] = tempInput;
                }
            }

            int available = bufferedLength + inputLen - holdback;
            if (padding != null && decrypting) available -= 8; //the last block might be padded and we need to keep that for doFinal()

            int blocks = available > 0 ? available - available % blockSize : 0;

            if (output == null || output.length - outputOffset < blocks)
                throw new ShortBufferException(strings[24] + blocks +
                                               strings[23]);

            if(blocks != 0)
            {
               byte[] temp = new byte[blocks];

               int fromInput = blocks - bufferedLength;
               int fromBuffer = bufferedLength;
               if (fromInput < 0)
               {
                   fromInput = 0;
                   fromBuffer = blocks;
               }

               if (bufferedLength != 0)
                   System.arraycopy(buffer, 0, temp, 0, fromBuffer);

               if (fromInput > 0)
                   System.arraycopy(input, inputOffset, temp, fromBuffer,
                                    fromInput);

               if(!decrypting)
                  needsClearing[arraySpaceUsed++] = temp;
              try{
                if(decrypting)
                    mode.decrypt(temp, 0, blocks, output, outputOffset);
                else
                    mode.encrypt(temp, 0, blocks, output, outputOffset);
               }catch(IllegalBlockSizeException e){}

               if(blockSize != 8) 
               {
                  if(blocks < residue)  
                     residue -= blocks;
                  else   
                     residue = 8 - (blocks - residue) % 8;
               }
               inputLen -= fromInput;
               inputOffset += fromInput;
               outputOffset += blocks;
               bufferedLength -= fromBuffer;
               if (bufferedLength > 0)
                   System.arraycopy(buffer, fromBuffer, buffer, 0,
                                    bufferedLength);
            }

            if (inputLen > 0)
                System.arraycopy(input, inputOffset, buffer,
                                 bufferedLength, inputLen);

            bufferedLength += inputLen;
            return blocks < 0 ? 0 : blocks;
        }
        finally
        {
            if(needsClearing != null)
               for(int i = 0; i < arraySpaceUsed; i++)
                  Arrays.fill(needsClearing[i], (byte)0); // Sensitive info purged.
        }   
    }


    /**
     * Enciphers/deciphers the input buffer.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in in where the input starts.
     * @param inputLen the input length.
     * @return the new buffer with the result bytes.
     * @exception IllegalBlockSizeException If this Cipher is a block cipher,
     * no padding has been requested (only in encryption mode), and the total
     * input length of the data processed by this Cipher is not a multiple of
     * block size.
     * @exception BadPaddingException If this Cipher is in decryption mode.
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes.
     */
    @Override
    protected byte[] engineDoFinal(byte[] input,
                                   int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] output = null;
        try
        {
            output = new byte[engineGetOutputSize(inputLen)];
            int len = engineDoFinal(input, inputOffset, inputLen,
                                    output, 0);

            if (len < output.length)
            {
                byte[] result = new byte[len];
                if (len != 0)
                {
                    System.arraycopy(output, 0, result, 0, len);

                    if (decrypting)
                        Arrays.fill(output, 0, len, (byte)0); // Sensitive info purged.
                }
                output = result;
            }
        }
        catch (ShortBufferException sbe0) { output = null; /* error in implementation */ }

        return output;
    }


    /**
     * Enciphers/deciphers the input buffer.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in in where the input starts.
     * @param inputLen the input length.
     * @param output the buffer for the result.
     * @param outputOffset the offset in output where the result should be
     * stored.
     * @return the number of bytes stored in output.
     * @exception IllegalBlockSizeException If this Cipher is a block cipher,
     * no padding has been requested (only in encryption mode), and the total
     * input length of the data processed by this Cipher is not a multiple of
     * block size.
     * @exception ShortBufferException If the given output buffer is too small
     * to hold the result.
     * @exception BadPaddingException If this Cipher is in decryption mode.
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes.
     */
    @Override
    protected int engineDoFinal(byte[] input,
                                int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException,
               BadPaddingException
    {
        byte[][] needsClearing = new byte[5][];
        int arraySpaceUsed = 0;

        try {
            if (input == output)
            {
                int dist = inputOffset - outputOffset;
                if ( (dist < 0 && dist > -inputLen) || (dist >= 0 && dist < bufferedLength + engineGetBlockSize()))
                {
                   byte[] tempInput = new byte[inputLen];
                   System.arraycopy(input, inputOffset, tempInput, 0, inputLen);
                   input = tempInput;
                   inputOffset = 0;
                   if(!decrypting)
                      needsClearing[arraySpaceUsed++] = tempInput;
                }
            }

            int total = bufferedLength + inputLen;
            int len = total;

            int padLength = 0; 

            if(blockSize != 8) 
            {
               if(total < residue)
                  residue -= total;
               else   
                  residue = 8 - (total - residue) % 8;
               padLength = residue;
            }
            else if(padding != null) 
               padLength = padding.padLength(total);

            if(residue > 0 && residue != 8 && 
                padding != null && decrypting)
                throw new IllegalBlockSizeException(strings[16]);    

            if (!decrypting && padding != null)
                len += padLength;

            if (output == null || (output.length - outputOffset < len &&
                                 (!decrypting || padding == null))) // only can pad length bytes off
                throw new ShortBufferException(strings[19] +
                                               (output.length - outputOffset) +
                                               strings[15] + len +
                                               strings[18]);

            byte[] buf = null;
            byte[] temp = null;

            if (padding == null || decrypting)
            {
                buf = output;
                len = outputOffset;
                if (padding != null)
                {
                    temp = new byte[total];
                    buf = temp;
                    len = 0;
                    if(decrypting)
                       needsClearing[arraySpaceUsed++] = temp;
                }

                if (bufferedLength == 0)
                    len = processBlocks(input, inputOffset, buf, len, inputLen);
                else
                {
                    byte[] buffer2 = new byte[total];
                    System.arraycopy(buffer, 0, buffer2, 0, bufferedLength);
                    if (inputLen != 0)
                        System.arraycopy(input, inputOffset, buffer2,
                                         bufferedLength, inputLen);

                    if(!decrypting)
                       needsClearing[arraySpaceUsed++] = buffer2;

                    len = processBlocks(buffer2, 0, buf, len, total);
                }
            }
            else
            {
                temp = new byte[total + padLength];
                buf = temp;
                len = 0;

                if (bufferedLength != 0)
                    System.arraycopy(buffer, 0, buf, len, bufferedLength);

                if (inputLen != 0)
                    System.arraycopy(input, inputOffset, buf,
                                     len + bufferedLength, inputLen);

                needsClearing[arraySpaceUsed++] = buf;
                padding.padWithLen(buf, total, padLength);
                len = processBlocks(buf, 0, output, outputOffset, total + padLength);
            }

            if(decrypting && padding != null)
            {
                len = padding.unpad(buf, 0, len);
                if (len < 0)
                    throw new BadPaddingException(strings[17]);
                if ((output.length - outputOffset) < len) {
                    throw new ShortBufferException(strings[19] +
                                               (output.length - outputOffset) +
                                               strings[15] + len +
                                               strings[18]);
                  }
                for (int j = 0; j < len; j++)
                    output[outputOffset + j] = buf[j];
            }

            bufferedLength = 0;
            residue = 8;
            if(modeId != MODE_ECB){
            	((FeedbackCipher)mode).reset();
            }

            if(!decrypting && buffer != null) // we are about return back to user, if this is encrypting then empty the buffer and clear it.
               needsClearing[arraySpaceUsed++] = buffer;

            return len;
        }
        finally
        {
           if(needsClearing != null)
                 for(int i = 0; i < arraySpaceUsed; i++)
                     Arrays.fill(needsClearing[i], (byte)0); // Sensitive info purged.
        }
    }

    private int processBlocks(byte[] input,
                              int inputOffset,
                              byte[] output, 
                              int outputOffset, 
                              int len)
    throws IllegalBlockSizeException {
        if (input == null || len == 0)
            return 0;

        if (modeId != MODE_CFB_BITS && modeId != MODE_OFB_BITS && modeId != MODE_CTR && modeId != MODE_CTS)
        {  
            if ((len % blockSize) != 0)
            {   
                if (padding != null)
                    throw new IllegalBlockSizeException(strings[3] +
                                                        blockSize + strings[2]);
                else
                     throw new IllegalBlockSizeException(strings[1] +
                                                        blockSize + strings[2]);
            }
        }
        if (decrypting)
            mode.decryptFinal(input, inputOffset, len, output, outputOffset);
        else
            mode.encryptFinal(input, inputOffset, len, output, outputOffset);

        return len;
    }

    /**
     * Returns the key size of the given key object in number of bits.
     *
     * @param key the key object.
     * @return the key size of the given key object.
     * @exception InvalidKeyException if the given key is inappropriate for
     * this cipher.
     */
    @Override
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return (key.getEncoded().length) << 3;
    }


    /**
     * Wraps up a given key.
     *
     * @param key the input key to be wrapped.
     * @return the wrapped key.
     * @exception IllegalBlockSizeException If this Cipher is a block cipher,
     * no padding has been requested (only in encryption mode), and the total
     * input length of the data processed by this Cipher is not a multiple of
     * block size.
     * @exception InvalidKeyException if the given key is inappropriate for
     * this cipher.
     */
    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = null;
        byte[] result = null;

        try
        {
            encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[20]);
            result = engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException e) { /* will not happen */}

        return result;
    }


    /**
     * Unwraps the passed-in wrappedKey.
     *
     * @param wrappedKey the key to be unwrapped.
     * @param wrappedAlgorithm the algorithm of the wrapped key.
     * @param wrappedKeyType the key type of the wrapped key.
     * @return the unwrapped key.
     * @exception NoSuchAlgorithmException If the requested key algorithm is
     * not available.
     * @exception InvalidKeyException if wrappedKeyType is SECRET_KEY, and
     * wrappedAlgorithem, the algorithem of the wrapped key, is not available.
     * Or, if wrappedKeyType does not fit the type of the bit string in
     * wrappedKey.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded = null;
        Key key = null;
        try
        {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoded, wrappedAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoded, wrappedAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, wrappedAlgorithm);
        }

        return key;
    }

}
