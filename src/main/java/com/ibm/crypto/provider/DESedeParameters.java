/*
 * Holds the 8-byte IV used by triple-DES modes and converts it between an IvParameterSpec, a DER
 * OCTET STRING encoding and a hex-dump string. An engineInit variant must succeed first. The spec
 * form copies the caller's array, and the byte form parses DER and stores the decoded octets. Both
 * reject any length other than 8. The getters and toString all read the stored iv, which stays
 * null until an init succeeds.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the <code>AlgorithmParametersSpi</code> interface for
 * TripleDES algorithm parameters.
 *
 */

public final class DESedeParameters extends AlgorithmParametersSpi{

    /**
     * Only a successful init sets this field, so whenever it is non-null it holds exactly 8 bytes.
     */
    private byte[] iv;

    public DESedeParameters() {}

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
 throws InvalidParameterSpecException {
       
 if (!(paramSpec instanceof IvParameterSpec)) {
  throw new InvalidParameterSpecException(strings[3]);
 }
       
 byte[] ivValue = ((IvParameterSpec)paramSpec).getIV();
 
 if (ivValue.length != 8) {
  throw new InvalidParameterSpecException(strings[1]);
 }
 // A clone is stored so that this object keeps its own array, separate from the one the spec
 // returned.
 this.iv = ivValue.clone();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
       
 DerInputStream derValue;
       
 try {
  derValue = new DerInputStream(params);
 } catch (ArrayIndexOutOfBoundsException aie) {
  throw new IOException(aie.getMessage());
 }

 byte []octets = derValue.getOctetString();
       
 // Bytes left over after the OCTET STRING make the whole encoding invalid rather than being
 // ignored.
 if (derValue.available() != 0) {
  throw new IOException(strings[0]);
 }
       
 if (octets.length != 8) {
  throw new IOException(strings[1]);
 }
       
 this.iv = octets;
    }

    @Override
    protected void engineInit(byte[] params, String decodingMethod)
 throws IOException {
 // The format name is ignored, because the DER form is the only encoding handled.
 engineInit(params);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
 throws InvalidParameterSpecException {
 try {
  // The target spec class is looked up by name. A request succeeds only when that class equals
  // specClass or is a supertype of it, and each success builds a new IvParameterSpec from iv.
  Class ivSpecClass = Class.forName(strings[4]);
  if (!ivSpecClass.isAssignableFrom(specClass)) {
   throw new InvalidParameterSpecException(strings[3]);
  }
  return new IvParameterSpec(iv);
 } catch (ClassNotFoundException e) {
  throw new InvalidParameterSpecException(strings[2] + e.getMessage());
 }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
 DerOutputStream derOutput = new DerOutputStream();
 // Writes the same form that engineInit(byte[]) parses, so encoding and then re-initializing
 // round-trips the IV.
 derOutput.putOctetString(this.iv);
 return derOutput.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String encodingMethod)
 throws IOException {
 return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
 // The hex dump of iv is placed between two table strings.
 String text = strings[6];
 HexDumpEncoder encoder = new HexDumpEncoder();
 text += encoder.encodeBuffer(iv);
 text += strings[5];
 return text;
    }

    private static final String[] strings;
    static {
 String[] s = new String[7];
 s[0] = decode("");
 s[1] = decode("");
 s[2] = decode("");
 s[3] = decode("");
 s[4] = decode("");
 s[5] = decode("");
 s[6] = decode("");
 strings = s;
    }

    // Reverses the XOR masking applied to the string table.
    private static String decode(String encoded) {
 char[] chars = encoded.toCharArray();
 for (int i = 0; i < chars.length; i++) {
     int mask;
     // This uses the same position-mod-5 XOR scheme as the key generator's table, with its own
     // mask values.
     switch (i % 5) {
     case 0:
  mask = 26;
  break;
     case 1:
  mask = 100;
  break;
     case 2:
  mask = 50;
  break;
     case 3:
  mask = 107;
  break;
     default:
  mask = 80;
  break;
     }
     chars[i] = (char) (chars[i] ^ mask);
 }
 return new String(chars).intern();
    }
}
