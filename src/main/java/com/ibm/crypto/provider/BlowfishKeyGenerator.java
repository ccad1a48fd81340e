package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
  * This class is a public interface of BlowFish KeyGenerator.
  *
  */

final public class BlowfishKeyGenerator extends KeyGeneratorSpi {

	private java.security.SecureRandom random = null;
	private int keySizeBytes = 16;

	public BlowfishKeyGenerator() {
	  if (!IBMJCE.isVerified(this.getClass())) {
		  throw new SecurityException(decodedStrings[0]);
	  }
	}

  /**
  	*  Sets the source of randomness for this key generator.
    *
    *  @param random the source of randomness for this generator.
    */


	protected void engineInit(java.security.SecureRandom random) {
		this.random = random;
	}

    /**
  		*  Initializes this key generator with the specified
  		*  parameter set and a user-provided source of randomness.
  		*
      *  @param params the parameter set used to generate the keys.
      *  Not used as of now.
      *  @param random the source of randomness for this generator.
      *  An InvalidAlgorithmParameterException is thrown, since this is not
      *  used for this implementation.
      */
	protected void engineInit(AlgorithmParameterSpec params,
		java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(decodedStrings[1]);
	}

	/**
		*  Initializes this key generator with the key size and a user-provided
		*  source of randomness.
		*	@param keysize a multiple of 8 from 32 to 448 bits. any other key size
		*	results in an InvalidParameterException exception.
		*	@param random the source of randomness for this generator.
		*/
    protected void engineInit(int keysize, java.security.SecureRandom random) {
		if (keysize % 8 != 0 || keysize < 32 || keysize > 448) {
			throw new InvalidParameterException(decodedStrings[4]);
		}
		keySizeBytes = keysize / 8;
		engineInit(random);
	}

	/**
	* Generates a random key of the configured size, creating a source
	* of randomness first if none was given.
	*/
    protected SecretKey engineGenerateKey() {
		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(decodedStrings[3]);
			}
			catch (NoSuchAlgorithmException e) {
				random = new java.security.SecureRandom();
			}
		}
		byte[] keyVal = new byte[keySizeBytes];
		random.nextBytes(keyVal);
		return new SecretKeySpec(keyVal, decodedStrings[2]);
	}

	private static final String [] decodedStrings;

	// XOR-decodes the message strings
	static {
		  final String [] strings = new String [5];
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
	          charArray [i0] = (char) (c ^ 106);
	          break;
	        case 1: 
	          charArray [i0] = (char) (c ^ 66);
	          break;
	        case 2: 
	          charArray [i0] = (char) (c ^ 56);
	          break;
	        case 3: 
	          charArray [i0] = (char) (c ^ 40);
	          break;
	        default: 
	          charArray [i0] = (char) (c ^ 70);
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
	      	strings[4] = s;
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
}
