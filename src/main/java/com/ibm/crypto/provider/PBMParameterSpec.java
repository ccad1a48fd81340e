/*
 * Holds the inputs of a password-based MAC: a salt, a one-way function id, an iteration count and
 * a MAC id. The constructor rejects null arguments and negative counts, taking its messages from a
 * table that the static block fills at class load. The salt is copied both in and out, so no array
 * is shared with callers.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec implements AlgorithmParameterSpec {
	public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterCount, AlgorithmId mac) {
		if (salt == null)
			throw new IllegalArgumentException(strings[0]);
		if (owf == null)
			throw new IllegalArgumentException(strings[1]);
		// Only negative counts fail here, so 0 is accepted; PBMParameters.validate later requires
		// at least 1.
		if (iterCount < 0)
			throw new IllegalArgumentException(strings[3]);
		if (mac == null)
			throw new IllegalArgumentException(strings[2]);
		this.salt = salt.clone();
		this.owf = owf;
		this.iterationCount = iterCount;
		this.mac = mac;
	}

	public byte[] getSalt() {
		return this.salt.clone();
	}

	public AlgorithmId getOwf() {
		return this.owf;
	}

	public int getIterationCount() {
		return this.iterationCount;
	}

	public AlgorithmId getMac() {
		return this.mac;
	}

	private byte[] salt;
	private AlgorithmId owf;
	private int iterationCount;
	private AlgorithmId mac;

	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] str = new String[4];
		String[] dcrStr = str;
		int num = 0;
		String enc = "";
		int base = -1;
		while (true) {
			int caseNum = base;
			char[] chArr = enc.toCharArray();
			int len = chArr.length;
			char[] bytes = chArr;
			for (int ch = 0; len > ch; ch++) {
				char[] enChar = bytes;
				int index = ch;
				char key = enChar[index];
				int mapping;
				// The XOR key depends on the position modulo 5; index 7, for example, gives 7 % 5
				// = 2 and key 92.
				switch (ch % 5) {
				default:
					mapping = 71;
					break;
				case 0:
					mapping = 96;
					break;
				case 1:
					mapping = 96;
					break;
				case 2:
					mapping = 92;
					break;
				case 3:
					mapping = 125;
					break;
				}
				enChar[index] = (char) (key ^ mapping);
			}
			String dec = new String(bytes).intern();
			// base starts at -1, so the first pass takes default and fills slot 0. Each case fills
			// slot num and points the next pass at the following slot; case 2 fills slot 3 and
			// publishes the array.
			switch (caseNum) {
			default:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 1;
				enc = "";
				base = 0;
				continue;
			case 0:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 2;
				enc = "";
				base = 1;
				continue;
			case 1:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 3;
				enc = "";
				base = 2;
				continue;
			case 2:
				dcrStr[num] = dec;
				strings = str;
				break;
			}
			break;
		}
	}
}
