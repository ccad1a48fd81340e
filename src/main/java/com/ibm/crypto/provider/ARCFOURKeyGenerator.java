/*
 * Serves as a key generator that passes initialization and key generation on to an
 * RC4KeyGenerator2 built in the constructor. The constructor first checks IBMJCE.isVerified for
 * this class and throws if that fails. The static block fills the message table before any
 * instance exists. Parameter-spec init is rejected, while random-only and keysize init both go to
 * the delegate that engineGenerateKey then calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
  * This class is a public interface of ARCFOUR KeyGenerator, its usage
  * is somewhat simplified in that it is a convenience wrapper around
  * the RC4KeyGenerator2 class.
  *
  */

final public class ARCFOURKeyGenerator extends KeyGeneratorSpi {

	/**
	 * Created once per generator; every engine call reaches it, so any init state lives there
	 * between calls.
	 */
	private RC4KeyGenerator2 delegate;

	public ARCFOURKeyGenerator() {
		 if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException (decodedStrings[1]);
		 }
		 delegate = new RC4KeyGenerator2 (decodedStrings[2]);
	}

	/**
	 * Passes only the random source on, with no key size.
	 */
	protected void engineInit(java.security.SecureRandom random) {
		delegate.setRandom (random);
	}

	protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
		throws InvalidAlgorithmParameterException {
		// Always throws, whatever params holds, so callers must use the keysize or random-only
		// init.
		throw new InvalidAlgorithmParameterException (decodedStrings[0]);
	}

	protected void engineInit(int keysize, java.security.SecureRandom random) {
		delegate.init(keysize, random);
	}

	protected SecretKey engineGenerateKey() {
		return delegate.generateKey();
	}

	private static final String [] decodedStrings;

	// XOR-decodes the message strings
	static {
	  final String [] strings = new String [3];
	  String str = "";
	  // tem picks the slot the next string fills: -1 fills slot 0, 0 fills slot 1, and 1 fills
	  // slot 2 and ends the loop, so exactly three passes run.
	  int tem = -1;

	  out :
	    while (true) {
	      char c;
	      char [] charArray = str.toCharArray();

	      for (int i0 =0 , j0 = charArray.length; i0 < j0; i0++) {
	        c = charArray [i0];
	        // Each char is XORed with one of five values chosen by its position mod 5, so position
	        // 7 uses the case 2 value.
	        switch (i0 % 5) {
	        case 0: 
	          charArray [i0] = (char) (c ^ 108);
	          break;
	        case 1: 
	          charArray [i0] = (char) (c ^ 60);
	          break;
	        case 2: 
	          charArray [i0] = (char) (c ^ 10);
	          break;
	        case 3: 
	          charArray [i0] = (char) (c ^ 99);
	          break;
	        default: 
	          charArray [i0] = (char) (c ^ 27);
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
