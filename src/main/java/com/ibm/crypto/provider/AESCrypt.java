package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCrypt extends CipherMode implements AeadEngine {

	private int[] expandedKey = null;
	
    @Override
    int getBlockSize() {
        return BLOCK_SIZE;
    }

    byte[] key = null;

    @Override
    void init(Key key) throws InvalidKeyException {
    	byte encodedKey[];

		if (key == null) {
			throw new InvalidKeyException(stringTable[7]); 
		}
	
		if (!key.getAlgorithm().equalsIgnoreCase(stringTable[4])) {
			throw new InvalidKeyException(stringTable[2]); 
		}
		
		if (!key.getFormat().equalsIgnoreCase(stringTable[5])) { 
			throw new InvalidKeyException(stringTable[8]);
		}
	
		encodedKey = key.getEncoded();
		
		if (encodedKey == null) {
			throw new InvalidKeyException(stringTable[3]); 
		}

		if (!isValidKeySize(encodedKey.length)) {
			throw new InvalidKeyException(stringTable[1] + encodedKey.length + stringTable[6]); 
		}

		// Clone the array for safe handling.
		this.key = new byte[encodedKey.length];
		System.arraycopy(encodedKey, 0, this.key, 0, encodedKey.length);
    }
     
    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
    	init(key);
    }

    @Override
    void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws IllegalBlockSizeException {
	if (inLen != BLOCK_SIZE) {
		throw new IllegalBlockSizeException(stringTable[0] + inLen); 
	}

	processBlock(true, in, inOff, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws IllegalBlockSizeException {
	if (inLen != BLOCK_SIZE) {
		throw new IllegalBlockSizeException(stringTable[0] + inLen); 
	}

	processBlock(false, in, inOff, out, outOff);
    }

	// lookup tables established by static constructor
	private static final int[] sBox = new int[256]; // Substitution box
	private static final int[] invSBox = new int[256]; // inverse substitution box
	private static final int[][] tBoxes = new int[12][256]; // transformation
															// boxes
	private static final byte[] roundConstants = new byte[30]; // round
																// constants


	private static final int BLOCK_SIZE = 16; // block byte size

	// static constructor for sbox, tboxes, round constants
	static {
		// powers and logarithms in GF(2^8)
		int[] alog = new int[256];
		int[] log = new int[256];
		int tmp = 0, mask = 0, p = 1;
		alog[0] = p;
		// calculate powers and logs with generator 3
		for (int i = 1; i < 256; i++) {
			// multiply by three
			p ^= p << 1;
			if (p >= 256) {
				p ^= 0x11b;
			}
			alog[i] = p;
			log[p] = i;
		}
		log[1] = 0;
		for (int i = 0; i < 256; i++) {
			// substitution box: multiplicative inverse followed by the affine transform
			int inverse = (i <= 1 ? i : alog[255 - log[i]]);
			tmp = 0x63;
			mask = 0xF8;
			for (int bit = 0x80; bit > 0; bit >>>= 1) {
				// each output bit is the parity of the masked input bits
				for (int bits = mask & inverse; bits > 0; bits >>>= 1) {
					tmp ^= (bits & 1) * bit;
				}
				mask = (mask >>> 1) | ((mask & 1) << 7); // ROTR
			}
			sBox[i] = (short) tmp;
			invSBox[tmp] = (short) i;
		}
		for (int i = 0; i < 256; i++) {
			int value = 0, logValue = 0, coefficients = 0;
			for (int k = 0; k < 8; k++) {
				// transformation boxes:
				if (k % 4 == 0) {
					if (k == 0) {
						value = sBox[i];
						coefficients = 0x02010103; // MixColumns coefficients
					} else {
						value = invSBox[i];
						coefficients = 0x0E090D0B; // InvMixColumns coefficients
					}
					logValue = log[value];
				}
				tBoxes[k][i] = value == 0 ? 0
						: alog[(logValue + log[coefficients >>> 24]) % 255] << 24
						| alog[(logValue + log[coefficients >>> 16 & 0xFF]) % 255] << 16
						| alog[(logValue + log[coefficients >>> 8 & 0xFF]) % 255] << 8
						| alog[(logValue + log[coefficients & 0xFF]) % 255];
				coefficients = (coefficients >>> 8) | (coefficients << 24); // ROTR
			}
		}
		// round constants: successive powers of 2
		roundConstants[0] = 1;
		int roundConstant = 1;
		for (int i = 1; i < roundConstants.length;) {
			roundConstant <<= 1;
			if (roundConstant >= 256) {
				roundConstant ^= 0x11b;
			}
			roundConstants[i++] = (byte) roundConstant;
		}
	}

	/*
	 * Generates the expanded key: the round keys for encryption, followed by
	 * the round keys for decryption in reverse order, where all but the first
	 * and last round key are passed through InvMixColumns.
	 */
	protected void expandKey() {
		int nk = key.length / 4;

		// length of Rounds of the cipher, 10-14
		int nr = (nk == 4 ? 10 : (nk == 6 ? 12 : 14));

		int index = 0;

		// bits from right: byte1:byte2:byte3:byte4
		int tmp = 0;
		int rnd = 0;
		// length of expanded key
		int scheduleWords = 4 * (nr + 1);
		int[] expandedKey = new int[2 * scheduleWords];
		this.expandedKey = expandedKey;

		// load key data into beginning of expanded key (big-endian ordering)
		for (index = 0; index < nk; index++) {
			expandedKey[index] = this.loadWord(key, index * 4);
		}

		// generate the remainder of the key
		for (tmp = expandedKey[index - 1], rnd = nk; rnd < scheduleWords; index++, rnd++) {
			if (rnd % nk == 0) {
				tmp = ((sBox[tmp >>> 16 & 0xFF]) << 24)
						^ ((sBox[tmp >>> 8 & 0xFF]) << 16)
						^ ((sBox[tmp & 0xFF]) << 8)
						^ (sBox[tmp >>> 24]) ^ (roundConstants[rnd / nk - 1] << 24); // byte
			} else if (nk > 6 && rnd % nk == 4) {
				tmp = ((sBox[tmp >>> 24]) << 24)
						^ ((sBox[tmp >>> 16 & 0xFF]) << 16)
						^ ((sBox[tmp >>> 8 & 0xFF]) << 8)
						^ (sBox[tmp & 0xFF]); // byte
			}

			expandedKey[index] = (tmp ^= expandedKey[rnd - nk]);
		}

		// inverse order used during decryption key
		for (rnd = 0, index--; index >= 0; index--, rnd++) {

			tmp = expandedKey[index];

			expandedKey[scheduleWords + rnd] = (rnd < 4 || index < 4 ? tmp
					: // first and last
					(tBoxes[4][sBox[tmp >>> 24]]
							^ tBoxes[5][sBox[tmp >>> 16 & 0xFF]]
							^ tBoxes[6][sBox[tmp >>> 8 & 0xFF]] ^ tBoxes[7][sBox[tmp & 0xFF]])); // inverse
		}
	}


	private void processBlock(boolean encrypt, byte[] in, int inOff, byte[] out, int outOff) {

		int inLen = BLOCK_SIZE;
		int length = expandedKey.length;

		// transformation tables
		int[] box0;
		int[] box1;
		int[] box2;
		int[] box3;
		// index of the first round key
		int firstRoundKey;
		// index of the last round key
		int lastRoundKey;
		// substitution box of the last round
		int[] lastBox;
		// offsets of the second, third and fourth word of a block
		int forward, forward2, forward3;

		// setup parameters for either encryption or decryption
		if (encrypt) {
			box0 = tBoxes[0];
			box1 = tBoxes[1];
			box2 = tBoxes[2];
			box3 = tBoxes[3];
			firstRoundKey = 0;
			lastRoundKey = length / 2 - BLOCK_SIZE / 4;
			lastBox = sBox;
			forward = 4;
			forward2 = 8;
			forward3 = 12;
		} else {
			box0 = tBoxes[4];
			box1 = tBoxes[5];
			box2 = tBoxes[6];
			box3 = tBoxes[7];
			firstRoundKey = length / 2;
			lastRoundKey = length - BLOCK_SIZE / 4;
			lastBox = invSBox;
			// decryption handles the words of a block in reverse order
			inOff += BLOCK_SIZE - 4;
			outOff += BLOCK_SIZE - 4;
			forward = -4;
			forward2 = -8;
			forward3 = -12;
		}

		int inEnd = inLen + inOff;
		while (inOff < inEnd) {
			int tmp1 = this.loadWord(in, inOff);
			int tmp2 = this.loadWord(in, inOff + forward);
			int tmp3 = this.loadWord(in, inOff + forward2);
			int tmp4 = this.loadWord(in, inOff + forward3);

			inOff += BLOCK_SIZE;

			int round = firstRoundKey;
			while (true) {
				// AddRoundKey
				int state1 = tmp1 ^ this.expandedKey[round];
				int state2 = tmp2 ^ this.expandedKey[round + 1];
				int state3 = tmp3 ^ this.expandedKey[round + 2];
				round += 4;
				int state4 = tmp4 ^ this.expandedKey[round - 1];

				if (round == lastRoundKey) {
					// Last Round: substitution and shift without column mixing
					tmp1 = lastBox[state1 >>> 24] << 24 ^ lastBox[state2 >>> 16 & 0xFF] << 16
							^ lastBox[state3 >>> 8 & 0xFF] << 8 ^ lastBox[state4 & 0xFF] ^ this.expandedKey[round];
					tmp2 = lastBox[state2 >>> 24] << 24 ^ lastBox[state3 >>> 16 & 0xFF] << 16
							^ lastBox[state4 >>> 8 & 0xFF] << 8 ^ lastBox[state1 & 0xFF] ^ this.expandedKey[round + 1];
					tmp3 = lastBox[state3 >>> 24] << 24 ^ lastBox[state4 >>> 16 & 0xFF] << 16
							^ lastBox[state1 >>> 8 & 0xFF] << 8 ^ lastBox[state2 & 0xFF] ^ this.expandedKey[round + 2];
					tmp4 = lastBox[state4 >>> 24] << 24 ^ lastBox[state1 >>> 16 & 0xFF] << 16
							^ lastBox[state2 >>> 8 & 0xFF] << 8 ^ lastBox[state3 & 0xFF] ^ this.expandedKey[round + 3];

					// send result
					if (out != null) {
						storeWord(tmp1, out, outOff);
						storeWord(tmp2, out, outOff + forward);
						storeWord(tmp3, out, outOff + forward2);
						storeWord(tmp4, out, outOff + forward3);

						outOff += BLOCK_SIZE;
					}
					break;
				}

				// full round through the transformation tables
				tmp1 = box0[state1 >>> 24] ^ box1[(state2 >>> 16) & 0xFF]
						^ box2[(state3 >>> 8) & 0xFF] ^ box3[state4 & 0xFF];
				tmp2 = box0[state2 >>> 24] ^ box1[(state3 >>> 16) & 0xFF]
						^ box2[(state4 >>> 8) & 0xFF] ^ box3[state1 & 0xFF];
				tmp3 = box0[state3 >>> 24] ^ box1[(state4 >>> 16) & 0xFF]
						^ box2[(state1 >>> 8) & 0xFF] ^ box3[state2 & 0xFF];
				tmp4 = box0[state4 >>> 24] ^ box1[(state1 >>> 16) & 0xFF]
						^ box2[(state2 >>> 8) & 0xFF] ^ box3[state3 & 0xFF];
			}
		}
	}

	/**
	 * Read a word starting at byte input["offset"]. First byte (byte 0) will
	 * always be the most significant.
	 */
	private int loadWord(byte[] input, int offset) {
		int i0 = input[offset++];

		int i1 = (input[offset++] & 0xFF) << 16;
		int i2 = (input[offset++] & 0xFF) << 8;
		int i3 = (input[offset++] & 0xFF);

		return i0 << 24 | i1 | i2 | i3;
	}

	/**
	 * Store word "word" at byte output["offset"]. First byte (byte 0) will
	 * always be the most significant.
	 */
	static void storeWord(int word, byte[] output, int offset) {
		output[offset] = (byte) (word >>> 24);
		output[offset + 1] = (byte) (word >>> 16);
		output[offset + 2] = (byte) (word >>> 8);
		output[offset + 3] = (byte) (word);
	}

	static final boolean isValidKeySize(int keySize) {
		for (int i = 0 ; i < AES_KEYSIZES.length ;i++) {
			if (keySize == AES_KEYSIZES[i]) {
				return true;
			}
		}
		
		return false;
	}
	
	private static final String[] stringTable;
	static {
		int STRING_COUNT = 9;
		String[] stringEncodings = new String[STRING_COUNT];

		for (int stringIndex = 0; stringIndex < STRING_COUNT; stringIndex++) {
			String stringEncoding = "";
			char[] temp = stringEncoding.toCharArray();			
			for (int i = 0 ,length = temp.length ; i < length ; i++ ) {
				int key;
				switch (i % 5) {
				default : key = 85; break;
				case 0: key = 18; break;
				case 1: key = 122; break;
				case 2: key = 6; break;
				case 3: key = 41; break;
				}
				temp[i] ^= key;
			}
			stringEncodings[stringIndex] = new String(temp).intern();
		}
		
		stringTable = stringEncodings;
	}
}
