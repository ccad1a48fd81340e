/*
 * Holds the salt and iteration count of a password-based encryption parameter set and converts it
 * between three forms: a PBEParameterSpec, a DER encoding, and readable text. Either engineInit
 * overload fills both fields. The getters then read them, so they must run after initialisation.
 * The DER form is a SEQUENCE holding an OCTET STRING salt followed by an INTEGER count, and
 * engineGetEncoded writes the same layout that engineInit(byte[]) reads. Exception and display
 * texts come from a table that is decoded once when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi
{
    /**
     * Stays zero, like salt stays null, until one of the engineInit overloads has run.
     */
    private int iterationCount;
    private byte[] salt;

    /**
     * Built once during class initialisation, so every instance shares the same decoded message
     * and label texts.
     */
    private static final String[] strings = decodeStrings();

    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof PBEParameterSpec))
            throw new InvalidParameterSpecException(strings[3]);

        // Cloning keeps the stored salt separate from the array the spec returns, so later changes
        // to that array do not reach this object.
        this.salt = ((PBEParameterSpec)paramSpec).getSalt().clone();
        this.iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();

    }

    protected void engineInit(byte[] encoded) throws IOException
    {

        try {
            // Parses the whole input as one DER value, whose content must be the OCTET STRING salt
            // and then the INTEGER count, in that order.
            DerValue val = new DerValue(encoded);
            // expect a DER SEQUENCE (tag 0x30)
            if (val.getTag() != DerValue.tag_Sequence) 
                throw new IOException(strings[5]);
            
            val.getData().reset();
            this.salt = val.getData().getOctetString();
            // BigInteger.intValue keeps only the low 32 bits, so a count outside the int range is
            // not rejected here.
            this.iterationCount = val.getData().getInteger().intValue();
            
            // Reject trailing bytes.
            if (val.getData().available() != 0) 
                throw new IOException(strings[6]); 
        } catch (NumberFormatException e) {
            // A malformed number surfaces as the IOException that the engineInit contract
            // declares, not as an unchecked exception.
            throw new IOException(strings[7]);
        }
    }

    protected void engineInit(byte[] encoded, String decodingMethod)
        throws IOException
    {
        // The decoding method name is ignored, and DER is the only format accepted.
        engineInit(encoded);
    }


    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        try {
            Class pbeParamSpecClass = Class.forName(strings[2]);
            // The requested class passes only if it is the class named by the table entry or a
            // subclass of it.
            if (!pbeParamSpecClass.isAssignableFrom(paramSpec))
                throw new InvalidParameterSpecException(strings[3]);
            return new PBEParameterSpec(salt, iterationCount);

        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[4] +
                                                   e.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException
    {
        // For an 8-byte salt and a count of 10, the result is 30 0D 04 08 followed by the 8 salt
        // bytes and then 02 01 0A, since the content is 10 plus 3, which is 13 bytes.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream bytes = new DerOutputStream();

        bytes.putOctetString(salt);
        bytes.putInteger(BigInteger.valueOf(iterationCount));
        // wrap in a DER SEQUENCE (tag 0x30)
        out.write(DerValue.tag_Sequence, bytes);
        return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String encodingMethod)
        throws IOException
    {
        // The encoding method name is ignored, and DER is always produced.
        return engineGetEncoded();
    }

    protected String engineToString()
    {
        String params = strings[1];
        HexDumpEncoder encoder = new HexDumpEncoder();
        // Puts the hex dump of the salt between the leading label and the count label, and the
        // count is printed in decimal with a trailing newline.
        params += encoder.encodeBuffer(salt);
        params += "";
        params += strings[0] +
            BigInteger.valueOf(iterationCount).toString() + "\n";
        return params;
    }

    private static String[] decodeStrings()
    {
        // Each entry is run through decode, and the index of the entry is the index that callers
        // use in strings.
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] strs = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strs[index] = decode(encoded[index]);
        }
        return strs;
    }

    // XOR each character with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key byte is chosen by the character's position modulo 5, so position 7 gives 7 %
            // 5 = 2 and is XORed with 68.
            switch (i % 5) {
            case 0:
                key = 94;
                break;
            case 1:
                key = 13;
                break;
            case 2:
                key = 68;
                break;
            case 3:
                key = 16;
                break;
            default:
                key = 122;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
