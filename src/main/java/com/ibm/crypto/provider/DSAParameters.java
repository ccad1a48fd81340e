package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set used by
 * the Digital Signature Algorithm.
 *
 * <dl>p<dd>the prime modulus
 *
 * <dl>q<dd>the prime divisor of p - 1
 *
 * <dl>g<dd>the generator of the subgroup of order q
 */
public class DSAParameters extends AlgorithmParametersSpi {

    protected BigInteger prime;
    protected BigInteger subgroupOrder;
    protected BigInteger generator;

    @Override
    protected void
    engineInit (AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {

	if (! (paramSpec instanceof DSAParameterSpec))
	    throw new InvalidParameterSpecException(strings[3]);

	prime        = ((DSAParameterSpec)paramSpec).getP();
	subgroupOrder= ((DSAParameterSpec)paramSpec).getQ();
	generator    = ((DSAParameterSpec)paramSpec).getG();
    }

    @Override
    protected void
    engineInit (byte[] encoded) throws IOException {

	DerValue val = new DerValue(encoded);
	if (val.getTag() != DerValue.tag_Sequence)
	    throw new IOException(strings[4]);

	val.getData().reset();  // Force the buffer to the beginning

	prime         = val.getData().getInteger();
	subgroupOrder = val.getData().getInteger();
	generator     = val.getData().getInteger();

	if (val.getData().available() != 0) {
	    throw new IOException(strings[5] + val.getData().available() + strings[6]);
	}
    }

    @Override
    protected void
    engineInit (byte[] encoded, String decodingScheme) throws IOException {

	/* The representation of DSA parameters is independent of the decoding */
	/* scheme for input, so simply pass it through to the other init */
	engineInit(encoded);
    }

    @Override
    protected AlgorithmParameterSpec
    engineGetParameterSpec (Class paramSpec) throws InvalidParameterSpecException {

	try {
	    if (!Class.forName(strings[8]).isAssignableFrom(paramSpec))
		throw new InvalidParameterSpecException(strings[7]);
	}

	catch (ClassNotFoundException e) {
	    throw new InvalidParameterSpecException(strings[9] + e.getMessage());
	}

	return new DSAParameterSpec(prime, subgroupOrder, generator);
    }

    @Override
    protected byte[]
    engineGetEncoded() throws IOException {

	/* Encode as a DER SEQUENCE of the three integers */
	DerOutputStream temp = new DerOutputStream();
	DerOutputStream out  = new DerOutputStream();
	out.putInteger(prime);
	out.putInteger(subgroupOrder);
	out.putInteger(generator);
	temp.write(DerValue.tag_Sequence, out);
	return temp.toByteArray();
    }

    @Override
    protected byte[]
    engineGetEncoded(String encodingScheme) throws IOException {

	/* The representation of DSA parameters is independent of the encoding */
	/* scheme for output, so simply pass it through to the other output routine */
	return (engineGetEncoded());
    }

    @Override
    protected String
    engineToString () {
	return (strings[0] + prime.toString() + strings[2] + subgroupOrder.toString() + strings[1] + generator.toString() + "\n");
    }

    private static final String []strings;

    /* Strings are stored masked with a repeating five-value XOR key. */
    private static String decode(String encoded)
    {	char []chars = encoded.toCharArray();
	for (int pos = 0; pos < chars.length; pos++) {
	    int key;
	    switch (pos % 5) {
	    case 0: key = 113; break;
	    case 1: key = 114; break;
	    case 2: key = 64; break;
	    case 3: key = 93; break;
	    default: key = 91; break;
	    }
	    chars[pos] = (char)(chars[pos] ^ key);
	}
	return new String(chars).intern();
    }

    static {
	String []encoded = {
	    "", "", "", "", "", "", "", "", "", ""
	};
	String []decoded = new String[10];
	for (int idx = 0; idx < encoded.length; idx++)
	     decoded[idx] = decode(encoded[idx]);
	strings = decoded;
    }

}
