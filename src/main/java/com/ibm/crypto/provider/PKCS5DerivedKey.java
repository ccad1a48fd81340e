/*
 * Derives secret key bytes from a password spec when the object is constructed. The password is
 * folded to 7-bit bytes. Three function names select an iterated message digest, and any other
 * name is taken as a Mac algorithm for a PBKDF2-style block derivation. The derived bytes are
 * handed out only as copies, compared by content in equals, and zeroed along with the password in
 * finalize.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class PKCS5DerivedKey implements SecretKey {
	static final long serialVersionUID = 463050993315590179L;

	public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec) throws InvalidKeySpecException {
		char[] secret = keySpec.getPassword();
		this.pwd = new byte[secret.length];
		for (int i = 0; i < secret.length; i++)
			this.pwd[i] = (byte) (secret[i] & 0x7f);
		// The array returned by getPassword is blanked once its bytes have been taken.
		Arrays.fill(secret, ' ');
		this.salt = keySpec.getSalt();
		this.iCount = keySpec.getIterationCount();
		this.keyLen = keySpec.getKeyLength();
		this.encrFunction = keySpec.getEncryptionFunction();
		this.algorithm = keySpec.getEncryptionFunction();
		// Any name other than these three is passed to Mac.getInstance, which throws
		// InvalidKeySpecException if it is unknown.
		if (this.encrFunction.equals(strings[4]) || this.encrFunction.equals(strings[3])
				|| this.encrFunction.equals(strings[5])) {
			this.key = deriveWithDigest();
		} else {
			this.key = deriveWithPbkdf2();
		}
		// Only the digest path returns null, when no provider offers the digest.
		if (this.key == null)
			throw new InvalidKeySpecException(strings[6]);
	}

	/**
	 * Computes H(pwd || salt) and then rehashes the result iCount - 1 more times; any count of 1
	 * or less gives a single hash. keyLen must not exceed the digest length, or arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	private byte[] deriveWithDigest() {
		byte[] tmp = new byte[this.pwd.length + this.salt.length];
		System.arraycopy(this.pwd, 0, tmp, 0, this.pwd.length);
		System.arraycopy(this.salt, 0, tmp, this.pwd.length, this.salt.length);
		MessageDigest digest = null;
		try {
			// The provider named by IBM_PROVIDER is tried first, and then any installed provider.
			digest = MessageDigest.getInstance(this.encrFunction, this.IBM_PROVIDER);
		} catch (Exception e) {
			try {
				digest = MessageDigest.getInstance(this.encrFunction);
			} catch (Exception e1) {
				return null;
			}
		}
		digest.update(tmp);
		byte[] keydata = digest.digest();
		for (int i = 1; i < this.iCount; i++) {
			digest.update(keydata);
			keydata = digest.digest();
		}
		// tmp holds the password bytes, so it is zeroed once hashing ends.
		Arrays.fill(tmp, (byte) 0);
		byte[] derivedKey = new byte[this.keyLen];
		System.arraycopy(keydata, 0, derivedKey, 0, this.keyLen);
		return derivedKey;
	}

	private byte[] deriveWithPbkdf2() throws InvalidKeySpecException {
		try {
			this.prf = Mac.getInstance(this.encrFunction);
		} catch (NoSuchAlgorithmException nsae) {
			InvalidKeySpecException ikse = new InvalidKeySpecException();
			ikse.initCause(nsae);
			throw ikse;
		}
		byte[] derivedKey = new byte[this.keyLen];
		int keyLength = this.keyLen;
		int hLen = this.prf.getMacLength();
		// This gives l = ceil(keyLen / hLen) blocks, and the last block supplies r bytes. With
		// keyLen 40 and hLen 32: l = (40 + 31) / 32 = 2, r = 40 - 32 = 8, so block 2 fills offsets
		// 32 to 39.
		int l = (keyLength + hLen - 1) / hLen;
		int r = keyLength - (l - 1) * hLen;
		try {
			byte[] u = new byte[hLen];
			byte[] ti = new byte[hLen];
			SecretKeySpec secretKey = new SecretKeySpec(this.pwd, this.prf.getAlgorithm());
			this.prf.init(secretKey);
			byte[] iINT = new byte[4];
			for (int i = 1; i <= l; i++) {
				this.prf.update(this.salt);
				// The block number is appended big-endian; i = 1 gives 00 00 00 01.
				iINT[3] = (byte) i;
				iINT[2] = (byte) (i >> 8 & 0xFF);
				iINT[1] = (byte) (i >> 16 & 0xFF);
				iINT[0] = (byte) (i >> 24 & 0xFF);
				this.prf.update(iINT);
				// The first MAC over salt || i seeds ti. Each later round MACs the previous output
				// and XORs it into ti, for iCount rounds in total.
				this.prf.doFinal(u, 0);
				System.arraycopy(u, 0, ti, 0, u.length);
				for (int c = 2; c <= this.iCount; c++) {
					this.prf.update(u);
					this.prf.doFinal(u, 0);
					for (int k = 0; k < u.length; k++)
						ti[k] = (byte) (ti[k] ^ u[k]);
				}
				if (i == l) {
					System.arraycopy(ti, 0, derivedKey, (i - 1) * hLen, r);
				} else {
					System.arraycopy(ti, 0, derivedKey, (i - 1) * hLen, hLen);
				}
			}
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException(strings[1]);
		}
		return derivedKey;
	}

	protected void finalize() {
		if (this.key != null) {
			Arrays.fill(this.key, (byte) 0);
			this.key = null;
		}
		if (this.pwd != null) {
			Arrays.fill(this.pwd, (byte) 0);
			this.pwd = null;
		}
	}

	/**
	 * Writes the key, password, salt, count, key length and function name as consecutive DER items
	 * without an enclosing SEQUENCE, and returns null if writing fails.
	 */
	public synchronized byte[] getEncodedKey() {
		DerOutputStream pbkdf2Block = new DerOutputStream();
		try {
			pbkdf2Block.putOctetString(this.key);
			pbkdf2Block.putOctetString(this.pwd);
			pbkdf2Block.putOctetString(this.salt);
			pbkdf2Block.putInteger(BigInteger.valueOf(this.iCount));
			pbkdf2Block.putInteger(BigInteger.valueOf(this.keyLen));
			pbkdf2Block.putPrintableString(this.encrFunction);
		} catch (IOException e) {
			return null;
		}
		return pbkdf2Block.toByteArray();
	}

	public String getAlgorithm() {
		return null;
	}

	public String getEncryptionFunction() {
		return new String(this.encrFunction);
	}

	public synchronized byte[] getEncoded() {
		// A copy is returned, so callers cannot alter the stored key.
		return this.key.clone();
	}

	public String getFormat() {
		return strings[0];
	}

	public int hashCode() {
		int retval = 0;
		// Both loops start at index 1, so byte 0 of the key and the salt adds nothing. Each later
		// byte is weighted by its index before the XOR with the count, the length and the
		// lowercased name's hash.
		for (int i = 1; i < this.key.length; i++)
			retval += this.key[i] * i;
		for (int i = 1; i < this.salt.length; i++)
			retval += this.salt[i] * i;
		return retval ^ this.iCount ^ this.keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SecretKey))
			return false;
		byte[] otherKey = ((SecretKey) obj).getEncoded();
		// Only the encoded key bytes are compared. The other key's copy is zeroed afterwards.
		boolean result = MessageDigest.isEqual(getEncoded(), otherKey);
		Arrays.fill(otherKey, (byte) 0);
		return result;
	}

	/**
	 * The provider name is read from the table when an instance is created, after the static block
	 * has filled it.
	 */
	private String IBM_PROVIDER = strings[2];
	private byte[] key;
	private byte[] pwd;
	private byte[] salt;
	private int iCount;
	private int keyLen;
	private String encrFunction;
	private String algorithm;
	private Mac prf;
	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] str = new String[7];
		String[] dcrStr = str;
		int num = 0;
		String enc = "";
		int base = -1;
		// Each pass decodes enc into slot num. base starts at -1, so default fills slot 0, case k
		// fills slot k+1, and case 5 fills slot 6 and assigns strings.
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
				// The XOR key depends on the position modulo 5; index 3 gives key 120.
				switch (ch % 5) {
				default:
					mapping = 31;
					break;
				case 0:
					mapping = 121;
					break;
				case 1:
					mapping = 65;
					break;
				case 2:
					mapping = 97;
					break;
				case 3:
					mapping = 120;
					break;
				}
				enChar[index] = (char) (key ^ mapping);
			}
			String dec = new String(bytes).intern();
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
				dcrStr = str;
				num = 4;
				enc = "";
				base = 3;
				continue;
			case 3:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 5;
				enc = "";
				base = 4;
				continue;
			case 4:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 6;
				enc = "";
				base = 5;
				continue;
			case 5:
				dcrStr[num] = dec;
				strings = str;
				break;
			}
			break;
		}
	}
}
