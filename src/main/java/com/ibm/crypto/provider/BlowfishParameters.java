/*
 * Holds an 8-byte IV as algorithm parameters. It fills the IV either from an IvParameterSpec or
 * from a single DER OCTET STRING, and hands it back as a spec, as DER bytes or as a hex dump. Both
 * init paths enforce the same 8-byte length, so output from engineGetEncoded fed back into
 * engineInit(byte[]) restores the same IV.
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

public final class BlowfishParameters
  extends AlgorithmParametersSpi
{
  /**
   * Set only by an engineInit overload; the getters read it as stored.
   */
  private byte[] iv;
  private static final String[] strings;
  
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (!(spec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException(strings[1]);
    }
    byte[] newIv = ((IvParameterSpec)spec).getIV();
    if (newIv.length != 8) {
      throw new InvalidParameterSpecException(strings[0]);
    }
    // Stores a clone, so later changes to the caller's spec array do not reach this object.
    this.iv = newIv.clone();
  }
  
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    DerInputStream derIn;
    try
    {
      // A malformed buffer can surface as ArrayIndexOutOfBoundsException while the stream is
      // built; it is rethrown as IOException to fit the method's declared contract.
      derIn = new DerInputStream(encoded);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new IOException(e.getMessage());
    }
    byte[] octets = derIn.getOctetString();
    // Bytes left after the octet string are rejected, so the input must be exactly one DER value.
    if (derIn.available() != 0) {
      throw new IOException(strings[2]);
    }
    if (octets.length != 8) {
      throw new IOException(strings[0]);
    }
    this.iv = octets;
  }
  
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    // The format name is ignored; every format is parsed as DER.
    engineInit(encoded);
  }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    try
    {
      Class expectedClass = Class.forName(strings[3]);
      // Accepts specClass only when it is the class named by strings[3] or a subtype of it.
      if (!expectedClass.isAssignableFrom(specClass)) {
        throw new InvalidParameterSpecException(strings[1]);
      }
      return new IvParameterSpec(this.iv);
    }
    catch (ClassNotFoundException e)
    {
      throw new InvalidParameterSpecException(strings[4] + e.getMessage());
    }
  }
  
  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream derOut = new DerOutputStream();
    // For an 8-byte IV, DER writes tag 0x04, length 0x08 and the 8 bytes, 10 bytes in total.
    derOut.putOctetString(this.iv);
    return derOut.toByteArray();
  }
  
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  protected String engineToString()
  {
    String text = strings[6];
    HexDumpEncoder encoder = new HexDumpEncoder();
    text = text + encoder.encodeBuffer(this.iv);
    text = text + strings[5];
    return text;
  }
  
  // Decodes the XOR-masked message strings.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int j = 0; j < encoded.length; j++)
    {
      char[] chars = encoded[j].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        // The mask repeats every five characters; for example, character 7 has 7 % 5 = 2 and is
        // XORed with 96.
        switch (k % 5)
        {
        case 0: 
          mask = 124;
          break;
        case 1: 
          mask = 110;
          break;
        case 2: 
          mask = 96;
          break;
        case 3: 
          mask = 53;
          break;
        default: 
          mask = 80;
        }
        chars[k] = ((char)(chars[k] ^ mask));
      }
      strings[j] = new String(chars).intern();
    }
  }
}
