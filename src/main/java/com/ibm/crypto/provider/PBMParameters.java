/*
 * Provider-side parameters for a password-based MAC. Both engineInit overloads fill four fields,
 * from a PBMParameterSpec or from DER bytes, and then run the same validate check.
 * engineGetParameterSpec, engineGetEncoded and engineToString read those fields back, so one of
 * the init methods must run first, or they meet null fields. The DER form is a SEQUENCE of salt
 * OCTET STRING, one-way function AlgorithmId, INTEGER count and MAC AlgorithmId, written and read
 * in that order.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {
	/**
	 * The four fields are null or 0 until an engineInit call assigns them, and they are shared by
	 * every getter.
	 */
	private byte[] salt;
	private AlgorithmId owf;
	private int iterationCount;
	private AlgorithmId mac;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof PBMParameterSpec))
			throw new InvalidParameterSpecException(strings[0]);
		this.salt = ((PBMParameterSpec) paramSpec).getSalt().clone();
		this.owf = ((PBMParameterSpec) paramSpec).getOwf();
		this.iterationCount = ((PBMParameterSpec) paramSpec).getIterationCount();
		this.mac = ((PBMParameterSpec) paramSpec).getMac();
		// All four fields are assigned before this check, so a rejected spec still leaves its
		// values in the fields.
		validate();
	}

	private void validate() throws InvalidParameterSpecException {
		String message;
		// Unlike the spec constructor, this also rejects a zero-length salt.
		if (this.salt == null || this.salt.length == 0)
			throw new InvalidParameterSpecException(strings[10]);
		if (this.owf == null)
			throw new InvalidParameterSpecException(strings[15]);
		String algName = this.owf.getName();
		// The one-way function's name must match one fixed name, ignoring case. The message is
		// built as prefix + actual name + suffix.
		if (!algName.equalsIgnoreCase(strings[13])) {
			message = strings[7];
			throw new InvalidParameterSpecException(message + algName + strings[12]);
		}
		// Any count below 1 fails, and the count is appended to the message.
		if (this.iterationCount < 1)
			throw new InvalidParameterSpecException(strings[14] + this.iterationCount + "");
		if (this.mac == null)
			throw new InvalidParameterSpecException(strings[9]);
		algName = this.mac.getName();
		if (!algName.equalsIgnoreCase(strings[8])) {
			message = strings[11];
			throw new InvalidParameterSpecException(message + algName + strings[12]);
		}
	}

	/**
	 * Before each field is read, available() is checked, so truncated input fails with
	 * strings[17]. Any bytes left after the MAC id fail with strings[16].
	 */
	protected void engineInit(byte[] params) throws IOException {
		try {
			DerValue val = new DerValue(params);
			if (val.getTag() != DerValue.tag_Sequence)
				throw new IOException(strings[20]);
			val.getData().reset();
			if (val.getData().available() == 0)
				throw new IOException(strings[17]);
			this.salt = val.getData().getOctetString();
			if (val.getData().available() == 0)
				throw new IOException(strings[17]);
			this.owf = AlgorithmId.parse(val.getData().getDerValue());
			if (val.getData().available() == 0)
				throw new IOException(strings[17]);
			BigInteger iterCount = val.getData().getInteger();
			// intValue keeps only the low 32 bits, so a DER value of 2^31 becomes -2147483648,
			// which validate then rejects.
			this.iterationCount = iterCount.intValue();
			if (val.getData().available() == 0)
				throw new IOException(strings[17]);
			this.mac = AlgorithmId.parse(val.getData().getDerValue());
			if (val.getData().available() != 0)
				throw new IOException(strings[16]);
			// The exception is rewrapped because this overload may throw only IOException.
			try {
				validate();
			} catch (InvalidParameterSpecException ipse) {
				throw new IOException(strings[19] + ipse);
			}
		} catch (NumberFormatException nfe) {
			throw new IOException(strings[18]);
		}
	}

	/**
	 * The decoding method is ignored, and the input is always parsed as DER.
	 */
	protected void engineInit(byte[] params, String decodingMethod) throws IOException {
		engineInit(params);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		try {
			// The requested class passes only if the class named by strings[2] can be assigned to
			// it, that is, it is that class or one of its supertypes.
			if (!Class.forName(strings[2]).isAssignableFrom(paramSpec))
				throw new InvalidParameterSpecException(strings[0]);
			// A new spec is built on each call. Its constructor copies the salt and throws
			// IllegalArgumentException if init never ran.
			return new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac);
		} catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[1] + e.getMessage());
		}
	}

	/**
	 * The fields are written in the order engineInit(byte[]) reads them, so its output can be fed
	 * back into that method.
	 */
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		DerOutputStream tagged = new DerOutputStream();
		tagged.putOctetString(this.salt);
		this.owf.encode(tagged);
		tagged.putInteger(BigInteger.valueOf(this.iterationCount));
		this.mac.encode(tagged);
		// The inner items become the contents of one SEQUENCE with its own length.
		out.write(DerValue.tag_Sequence, tagged);
		return out.toByteArray();
	}

	/**
	 * The encoding method is ignored, and the output is always DER.
	 */
	protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		String label = strings[6];
		HexDumpEncoder encoder = new HexDumpEncoder();
		// The salt is shown as a hex dump, followed by the one-way function, the count with a
		// newline, and the MAC.
		String out = label + encoder.encodeBuffer(this.salt);
		out = out + "";
		label = strings[3];
		out = out + label + this.owf.toString();
		out = out + "";
		out = out + strings[5] + this.iterationCount + "\n";
		label = strings[4];
		out = out + label + this.mac.toString();
		out = out + "";
		return out;
	}

	/**
	 * A table of 21 messages and names, indexed by the methods above and filled by the static
	 * block.
	 */
	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] str = new String[21];
		String[] dcrStr = str;
		int num = 0;
		String enc = "";
		int base = -1;
		// Each pass decodes enc and stores it in slot num. base starts at -1, so default fills
		// slot 0, case k fills slot k+1, and case 19 fills slot 20 and assigns strings.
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
				// The XOR key depends on the position modulo 5; index 9 gives 9 % 5 = 4, so key 42
				// from default.
				switch (ch % 5) {
				default:
					mapping = 42;
					break;
				case 0:
					mapping = 117;
					break;
				case 1:
					mapping = 54;
					break;
				case 2:
					mapping = 53;
					break;
				case 3:
					mapping = 2;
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
				dcrStr = str;
				num = 7;
				enc = "";
				base = 6;
				continue;
			case 6:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 8;
				enc = "";
				base = 7;
				continue;
			case 7:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 9;
				enc = "";
				base = 8;
				continue;
			case 8:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 10;
				enc = "";
				base = 9;
				continue;
			case 9:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 11;
				enc = "";
				base = 10;
				continue;
			case 10:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 12;
				enc = "";
				base = 11;
				continue;
			case 11:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 13;
				enc = "";
				base = 12;
				continue;
			case 12:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 14;
				enc = "";
				base = 13;
				continue;
			case 13:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 15;
				enc = "";
				base = 14;
				continue;
			case 14:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 16;
				enc = "";
				base = 15;
				continue;
			case 15:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 17;
				enc = "";
				base = 16;
				continue;
			case 16:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 18;
				enc = "";
				base = 17;
				continue;
			case 17:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 19;
				enc = "";
				base = 18;
				continue;
			case 18:
				dcrStr[num] = dec;
				dcrStr = str;
				num = 20;
				enc = "";
				base = 19;
				continue;
			case 19:
				dcrStr[num] = dec;
				strings = str;
				break;
			}
			break;
		}
	}
}
