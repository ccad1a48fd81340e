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
* This class implements the ARCFOUR symmetric stream cipher.
*
* <p>No cipher mode can be set.
*
* <p>No Padding is supported.
*
*/

final public class ARCFOUR extends CipherSpi  {

  /**
  * <pre>
  * Roles of variables is Arc4 encryption:
  *
  *	sBox   :  256-entry table which serves as byte-indexed lookup 
  *	          table into which the content of the key is obscured 
  *	          and mixed up.
  *	iIndex :  first stream index (i) of the arc4 algorithm. 
  *	jIndex :  second stream index (j) of the arc4 algorithm. 
  *
  * </pre>
  */
  private int [] sBox;
  private int [] initialSBox;
  private short iIndex;
  private short jIndex;

  public ARCFOUR() {
	if (!IBMJCE.isVerified(this.getClass())) {
		throw new SecurityException(decodedStrings[6]);
	}
  }

  /**
   *  Sets the mode of this cipher. No mode can be set, so an 
   *  exception is thrown for any non-null mode.
   *
   *  @param mode the cipher mode.
   *  @exception NoSuchAlgorithmException if mode is not null.
   */
  public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode != null) {
			 throw new NoSuchAlgorithmException(decodedStrings[5]);
		}
	}

  /**
   *  Sets the padding mechanism of this cipher. No padding is 
   *  supported so an exception is thrown.
   *
   *  @param padding the padding mechanism.
   *  @exception NoSuchPaddingException always.
   */
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
	        throw new NoSuchPaddingException(decodedStrings[0]);
  }		 

  /**
   *  Returns the block size of this algorithm. Since no block cipher
   *  technique is used here, this method returns 0.
   */
  protected int engineGetBlockSize() {
	return 0;
  }
  
  /**
    *  Returns the length in bytes that an output buffer would need to be 
    *  in order to hold the result of the next update or doFinal operation, 
    *  given the input length inputLen.
    *
    *  @param inputLen the input length.
    */
  protected int engineGetOutputSize(int inputLen) {
	return inputLen;
  }

  /**
    *  Returns the IV. We never use IV"s in this implementation so null is 
    *  returned.
    */
  protected byte[] engineGetIV() {
	return null;
  }

  /**
    *  Returns the parameters used with this algorithm. AlgorithmParameters
    *  is not supported in this implementation.
    */
  protected AlgorithmParameters engineGetParameters() {
	return null;
  }

  /**
    *  Initializes this cipher with a key and a source of randomness.
    *  The cipher is initialized for one of the following four operations:
    *  encryption, decryption, key wrapping or key unwrapping, 
    *  depending on the value of opmode.
    *
    *  @param opmode the operation mode of this cipher (one of 
    *  the following:
    *  ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
    *  @param key the secret key.
    *  @param random the source of randomness.
    * @exception InvalidKeyException if the given key is null or
    *                 inappropriate for initializing this cipher.
    */
  protected void engineInit(int opmode, Key key, 
  							java.security.SecureRandom random) throws InvalidKeyException {
     byte[] keyBuffer = new byte[256];
	 short j;
	 j = 0;

   if (key == null) {
	   // Error 1 : Key is null
	   throw new InvalidKeyException(decodedStrings[4]);
   } else if (!key.getAlgorithm().equals(decodedStrings[2])) {
  	    // Error 2 : Invalid key algorithm
  	    throw new InvalidKeyException(decodedStrings[3]);
   }

   byte[] encoded = key.getEncoded();
   int length = encoded.length;
   
   // opmode is ignored: the stream cipher encrypts and decrypts the same way
			
   sBox = new int[256];

   for(short i = 0; i < 256; i++) {
	 	sBox[i] = i;
    	keyBuffer[i] = encoded[i % length];
  }

  for(short i = 0; i < 256; i++) {
	 	j = (short) positiveMod((j + sBox[i] + keyBuffer[i]), 256);
     	swap(sBox, i, j);
  } 

  initialSBox = sBox.clone();
  iIndex = 0;
  jIndex = 0;
}

  /**
    *  Initializes this cipher with a key, a set of algorithm parameters
    *  a source of randomness. The parameters are ignored and the cipher
    *  is initialized with the key alone.
    *
    *  @param opmode the operation mode of this cipher (one of 
    *  the following:
    *  ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
    *  @param key the secret key.
    *  @param params the algorithm parameters.
    *  @param random the source of randomness.
    * @exception InvalidKeyException if the given key is null or
    *                 inappropriate for initializing this cipher.
    */
  protected void engineInit(int opmode, Key key,
  							AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
  	engineInit(opmode, key, random);	
  }


  /**
    *  Initializes this cipher with a key, a set of algorithm parameters
    *  a source of randomness. The parameters are ignored and the cipher
    *  is initialized with the key alone.
    *
    *  @param opmode the operation mode of this cipher (one of 
    *  the following:
    *  ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE).
    *  @param key the secret key.
    *  @param params the algorithm parameters.
    *  @param random the source of randomness.
    * @exception InvalidKeyException if the given key is null or
    *                 inappropriate for initializing this cipher.
    */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
  							java.security.SecureRandom random)
  			throws InvalidKeyException, InvalidAlgorithmParameterException {
  	engineInit(opmode, key, random);
  }

  /**
    *  Continues a multiple-part encryption or decryption operation 
    *  (depending on how this cipher was initialized), processing another 
    *  data part.
    *  <pre>
    *  The actions are as follows:
    *  The given input data are processed, and the result is returned as 
    *  a newly allocated array or the result of processing is
    *  placed into the given output byte \[\] output, starting at 
    *  outputOffset inclusive. 
    *  </pre>
    *  @param input the input buffer.
    *  @param inputOffset the offset in input where the input starts.
    *  @param inputLen the input length.
    */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	  byte[] output = new byte[inputLen];
	  try {
	  		engineUpdate(input, inputOffset, inputLen,
	   							 output, 0);
	  } catch(ShortBufferException e) {
			// Cannot happen, ignore
	  }
	  return output;
  }

  /**
    *  Continues a multiple-part encryption or decryption operation 
    *  (depending on how this cipher was initialized), processing another 
    *  data part.
    *  <pre>
    *  The actions are as follows:
    *  The given input data are processed, and the result is returned as 
    *  a newly allocated array or the result of processing is
    *  placed into the given output byte \[\] output, starting at 
    *  outputOffset inclusive. 
    *  </pre>
    *  @param input the input buffer.
    *  @param inputOffset the offset in input where the input starts.
    *  @param inputLen the input length.
    *  @param output the buffer for the result.
    *  @param outputOffset the offset in output where the result is stored.
    *  @exception ShortBufferException if the given output buffer is too small 
    *  to hold the result.
    */
  protected int engineUpdate(byte [] input, int inputOffset, int inputLen,
  							byte [] output, int outputOffset)
  							throws ShortBufferException {
	if (inputLen > output.length - outputOffset) {
		throw new ShortBufferException(decodedStrings[7]);
	}
	processBytes(input, inputOffset, inputLen, output, outputOffset);
	return inputLen;
  }


  /**
    *  Encrypts or decrypts data in a single-part operation, 
    *  or finishes a multiple-part operation. The data is encrypted or 
    *  decrypted, depending on how this cipher was initialized. 
    *  Afterwards the cipher is back at its initialised state. 
    *
    *  @param input the input buffer.
    *  @param inputOffset the offset in input where the input starts.
    *  @param inputLen the input length.
    *  @return the new buffer with the result.
    *  @exception IllegalBlockSizeException or BadPaddingExcpetion
    */
  protected byte[] engineDoFinal(byte[] input, 
  								int inputOffset, int inputLen)
  								throws IllegalBlockSizeException, 
  								BadPaddingException {
	byte[] result = null;

	try {
	  result = new byte[inputLen];
	  engineDoFinal(input, inputOffset, inputLen, result, 0);
	} catch(ShortBufferException e) {
		// Cannot happen, ignore
	}

	return result;
  }

	 	
  /**
  	 *  Encrypts or decrypts data in a single-part operation, 
  	 *  or finishes a multiple-part operation. The data is encrypted or 
  	 *  decrypted, depending on how this cipher was initialized. 
  	 *  Afterwards the cipher is back at its initialised state. 
  	 *
  	 *  @param input the input buffer.
  	 *  @param inputOffset the offset in input where the input starts.
  	 *  @param inputLen the input length.
  	 *  @param output the buffer for the result.
  	 *  @param outputOffset the offset in output where the result
  	 *  is stored.
  	 *  @exception IllegalBlockSizeException or BadPaddingExcpetion
  	*/
   protected int engineDoFinal(byte [] input, int inputOffset, int inputLen, 
  										byte [] output, int outputOffset)
  					throws IllegalBlockSizeException,	ShortBufferException, 
  			BadPaddingException {
  			
	if (input == null) {
		inputLen = 0;
	} else {
 	  if (output.length - outputOffset < inputLen) {
		 throw new ShortBufferException(decodedStrings[1]);
	  }

	  processBytes(input, inputOffset, inputLen, output, outputOffset);
	}

	// back to the initialised state: the key schedule and the stream indices
	System.arraycopy(initialSBox, 0, sBox, 0, sBox.length);
    iIndex = 0;
    jIndex = 0;

	return inputLen;
 }

 private void processBytes(byte[] input, int inputOffset, int inputLen, 
 						byte[] output, int outputOffset) {
    byte[] in;
    byte[] temp = null;
 
    // work on a copy when input and output regions overlap
    if (input == output && (inputOffset == outputOffset ||
		(inputOffset < outputOffset && outputOffset < inputOffset + inputLen)||
		(inputOffset > outputOffset && inputOffset < outputOffset+engineGetOutputSize(inputLen)))) {
		temp = new byte[inputLen];
		System.arraycopy(input, inputOffset, temp, 0, inputLen);
		in = temp;
		inputOffset = 0;
    } else {
		in = input;
    }

   // keystream: advance i and j, swap, and XOR the selected S-box entry with the input
   for(int count = 0; count < inputLen; count++) {
		iIndex = (short) ((iIndex + 1) % 256);
		jIndex = (short) ((jIndex + sBox[iIndex]) % 256);
		swap(sBox, iIndex, jIndex); 
		int keystreamByte = sBox[positiveMod((sBox[iIndex] + sBox[jIndex]), 256)];
		output[outputOffset+count] = (byte) (in[inputOffset+count] ^ keystreamByte);
	 }
	 // wipe the temporary copy
	 if (temp != null) {
		Arrays.fill(temp, (byte)0);
	 }
  }

  private int positiveMod(int p, int mod) {
    return (p < 0) ? ((p % mod) + mod) : (p % mod);
  }

  private void swap(int[] box, int i, int j) {
    int temp = box[i];
    box[i] = box[j];
    box[j] = temp;
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
	return key.getEncoded().length * 8;
  }

  protected byte[] engineWrap(Key key)
  							throws IllegalBlockSizeException,
  							InvalidKeyException {
  	byte[] wrappedKey = null;
  	try {
		byte[] encodedKey = key.getEncoded();
		if ((encodedKey == null) || (encodedKey.length == 0)) {
			throw new InvalidKeyException(decodedStrings[8]);
		}
		wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
  	}catch (BadPaddingException e) {
  		// will not happen
  	}
  	return wrappedKey;
  }

  protected Key engineUnwrap(byte[] wrappedKey,
  							String wrappedKeyAlgorithm,
  							int wrappedKeyType)
  							throws InvalidKeyException,
  							NoSuchAlgorithmException {
  	byte[] encodedKey;
  	Key result = null;
  	try {
		encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
		throw(new InvalidKeyException());
	} catch (IllegalBlockSizeException e) {
		throw(new InvalidKeyException());
  	}

    switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY: result =
         ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
		break;

		case Cipher.PRIVATE_KEY: result =
   		 ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
		break;

		case Cipher.SECRET_KEY: result =
			ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
		break;
    }
    return result;
 }
 private static final String [] decodedStrings;
 // XOR-decodes the message strings
 static{
  final String [] strings = new String [9];
  String str = "";
  int tem = -1;

  out :
    while (true) {
      char c;
      char [] charArray = str.toCharArray();

       for (int i0 =0 , j0 = charArray.length; i0 < j0; i0++) {
        c = charArray [i0];
        switch (i0 % 5) {
        case 0: 
          charArray [i0] = (char) (c ^ 20);
          break;
        case 1: 
          charArray [i0] = (char) (c ^ 56);
          break;
        case 2: 
          charArray [i0] = (char) (c ^ 66);
          break;
        case 3: 
          charArray [i0] = (char) (c ^ 28);
          break;
        default: 
          charArray [i0] = (char) (c ^ 92);
          break;
        }
      }
      String s = (new String (charArray)).intern ();
      switch (tem) {
      case 0: 
        strings [1] = s;
        str = "";
        tem = 1;
        break;
      case 1: 
        strings [2] = s;
        str = "";
        tem = 2;
        break;
      case 2: 
        strings [3] = s;
        str = "";
        tem = 3;
        break;
      case 3: 
        strings [4] = s;
        str = "";
        tem = 4;
        break;
      case 4:
        strings[5] = s;
        str = "";
        tem = 5;
        break;
      case 5:
        strings[6] = s;
        str = "";
        tem = 6;
        break;
      case 6:
        strings[7] = s;
        str = "";
        tem = 7;
        break;
      case 7:
        strings[8] = s;
        break out;
      default: 
        strings [0] = s;
        str = "";
        tem = 0;
        break;
      }
    }
  decodedStrings = strings;
}
} // ARCFour class
