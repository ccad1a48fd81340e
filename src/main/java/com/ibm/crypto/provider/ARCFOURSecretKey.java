package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
* This class represents JCE secret keys for the arc4 symmetric stream
* cipher.
*
*/
final class ARCFOURSecretKey implements SecretKey {

	static final long serialVersionUID = -5823718662294584643L;

	private byte[] key;
	
	/**
	 * 	Creates an ARC4 secret key.
      *
      *  @param keyData the key material of the secret key. If keyData is null,
      *	       has no bytes past offset or more than 256 bytes past offset,
      *	       an InvalidKeyException is thrown.
      *  @param offset the offset in keyData where the key material starts.
      */
	 public ARCFOURSecretKey(byte[] keyData, int offset)
	 										throws InvalidKeyException {
	    if(keyData == null || (keyData.length-offset < 1)) {
		  throw new InvalidKeyException(decodedStrings[3]);
		  // a valid arcfour key has 1 to 256 bytes
		} else if (keyData.length-offset > 256 ) {
		  throw new InvalidKeyException(decodedStrings[4]);
		}

		int keyLength = keyData.length-offset;
		this.key = new byte[keyLength];
		System.arraycopy(keyData, offset, this.key, 0, keyLength);
	 }

	 public ARCFOURSecretKey(byte[] keyData) throws InvalidKeyException {
		if(keyData == null) {
		  throw new InvalidKeyException(decodedStrings[1]);
		}
		
		this.key = keyData;
	 }

	 /**
	 * Returns the algorithm for this key.
	 *
	 *  @return the key algorithm.
	 */
	 public String getAlgorithm() {
		return new String (decodedStrings[0]);
	 }

	/**
	 * Returns the encoding format for this key.
	 *
	 * @return the encoding format.
	 */
	public String getFormat() {
		return new String (decodedStrings[2]);
	}

	/**
	 * Returns the key material of this arc4 secret key as a byte[].
	 *
	 *  @return the key material.
	 */
	public byte[] getEncoded() {
		return this.key.clone();
  }

  protected void finalize() {
	  if (this.key != null) {
		  Arrays.fill(this.key, (byte) 0);
		  this.key = null;
	  }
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
			for (int j = 0, len = charArray.length; j < len; j++) {
				c = charArray [j];
				switch (j % 5) {
				case 0:
						charArray [j] = (char) (c ^ 118);
						break;
				case 1:
						charArray [j] = (char) (c ^ 69);
						break;
				case 2:
						charArray [j] = (char) (c ^ 81);
						break;
				case 3:
						charArray [j] = (char) (c ^ 125);
						break;
				default:
						charArray [j] = (char) (c ^ 116);
						break;
				}
			}
			String s = (new String(charArray)).intern();
			switch(tem) {
				case 0: strings[1] = s; str = ""; tem = 1; break;
				case 1: strings[2] = s; str = ""; tem = 2; break;
				case 2: strings[3] = s; str = ""; tem = 3; break;
				case 3: strings[4] = s; break out;
				default: strings[0] = s; str = ""; tem = 0; break;
			}
		}
	  decodedStrings = strings;
	}
}
