package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates parameters for the DSA algorithm.
 */
public
class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

    /* Returned parameters */
    private AlgorithmParameters params;

    /* Initialization values */
    private int keySize = 2048; /* size of parameters to generate */
    private SecureRandom random;

    /**
     * Generate the DSA parameters using the initialization values.
     */
    @Override
    protected AlgorithmParameters engineGenerateParameters()
    {
	if (params == null)
	     generatePrimes();

	return params;
    }


    /**
     * Set up the DSA parameter generator with the parameter set
     * provided by the argument parameter object.
     *
     * @param genParamSpec the parameter object
     * @param random a source of randomness
     *
     * @exception InvalidAlgorithmParameterException
     *	      if the parameter is not recognized as a DSA parameter.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec,
			      SecureRandom random)
        throws InvalidAlgorithmParameterException
    {	/* Save random for parameter generation */
	this.random = random;

	/* Initialize parameters */
	initParams(genParamSpec);
    }

    /**
     * Extract the parameters from the parameter object
     * and put them into the DSA parameters object.
     */
    private void initParams(AlgorithmParameterSpec parameters)
	throws InvalidAlgorithmParameterException
    {
	/* Allocate a DSAParameters based parameter object */
	AlgorithmParameters tmpParams;
	try { tmpParams = AlgorithmParameters.getInstance(strings[3], strings[0]); }
	catch (NoSuchAlgorithmException exc) {
	   params = null;
	   return;
	}
	catch (NoSuchProviderException exc) {
	   throw new RuntimeException(exc.getMessage());
	}

	/* Initialize the parameter object if possible */
	try { tmpParams.init(parameters); }
	catch (InvalidParameterSpecException exc) {
	   throw new InvalidAlgorithmParameterException();
	}

	/* Save the parameters */
	params = tmpParams;
    }

    /**
     * Initialize the DSA parameter generator with the given
     * parameter keysize and source of randomness.  This method is intended for
     * use when generating parameters, and the caller does not know which
     * particular parameters are needed.
     *
     * @param keysize the keysize, must be a multiple of 64.
     * @param random the source of randomness.
     *
     * @exception InvalidParameterException if <code>keysize</code> is
     *         less than 512, greater than 2048, or is not a multiple of 64.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random)
    {	if ((keysize < 512) || (keysize > 2048) || ((keysize % 64) != 0))
	   throw new InvalidParameterException(strings[4]);
        keySize = keysize;
	this.random = random;

	/* There is no default parameters based on keysize. Null indicates
	   that we must generate them when the client calls generateParameters.
	*/
	params = null;
    }


    /**
     * Generate a random element of the group denoted by
     * <code>prime</code> and <code>subprime</code>.  The algorithm
     * involves raising a random element of Zp* to the power of
     * <code>(prime - 1)/subprime</code> modulo <code>prime</code>.
     *
     * @param prime the prime modulus denoting the group.
     * @param subprime the prime divisor of <code>prime</code> - 1.
     */
    private BigInteger
    generateGenerator(BigInteger prime, BigInteger subprime)
    {
	BigInteger g;
	BigInteger p = prime;
	BigInteger q = subprime;
	int fieldSize = p.bitLength();
	BigInteger exp = (p.subtract(BigInteger.ONE)).divide(q);
	do {

	    do
		g = new BigInteger(fieldSize, random);
	    while (!((g.compareTo(p) < 0) &&
		     (g.compareTo(BigInteger.ONE) > 0)));

	    g = g.modPow(exp, p);
	} while(!(g.compareTo(BigInteger.ONE) != 0));
	return g;
    }

    private void initFromPQG(BigInteger p, BigInteger q, BigInteger g)
    {	try {
	    AlgorithmParameterSpec spec = new DSAParameterSpec(p, q, g);
	    initParams(spec);
	} catch (InvalidAlgorithmParameterException exc)
	      { throw new RuntimeException(exc.toString()); }
    }


    static final BigInteger p1024;
    static final BigInteger g768;
    static final BigInteger q2048;
    static final BigInteger p2048;
    static final BigInteger q512;
    static final BigInteger q768;
    static final BigInteger g512;
    static final BigInteger p768;
    static final BigInteger g1024;
    static final BigInteger p512;
    static final BigInteger g2048;
    static final BigInteger q1024;
    private static final String []strings;

    /* Strings are stored masked with a repeating five-value XOR key. */
    private static String decode(String encoded)
    {	char []chars = encoded.toCharArray();
	for (int pos = 0; pos < chars.length; pos++) {
	    int key;
	    switch (pos % 5) {
	    case 0: key = 75; break;
	    case 1: key = 71; break;
	    case 2: key = 25; break;
	    case 3: key = 104; break;
	    default: key = 88; break;
	    }
	    chars[pos] = (char)(chars[pos] ^ key);
	}
	return new String(chars).intern();
    }

    static {
	String []encoded = {
	    "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", ""
	};
	String []decoded = new String[17];
	for (int idx = 0; idx < encoded.length; idx++)
	     decoded[idx] = decode(encoded[idx]);
	strings = decoded;
	p1024 = new BigInteger(strings[11], 16);
	g768 = new BigInteger(strings[10], 16);
	q2048 = new BigInteger(strings[15], 16);
	p2048 = new BigInteger(strings[14], 16);
	q512 = new BigInteger(strings[6], 16);
	q768 = new BigInteger(strings[9], 16);
	g512 = new BigInteger(strings[7], 16);
	p768 = new BigInteger(strings[8], 16);
	g1024 = new BigInteger(strings[13], 16);
	p512 = new BigInteger(strings[5], 16);
	g2048 = new BigInteger(strings[16], 16);
	q1024 = new BigInteger(strings[12], 16);
    }

    /* The Diffie-Hellman groups are the DSA groups' p and g. */
    static final BigInteger prime512 = p512, base512 = g512;
    static final BigInteger prime768 = p768, base768 = g768;
    static final BigInteger prime1024 = p1024, base1024 = g1024;
    static final BigInteger prime2048 = p2048, base2048 = g2048;

    /*****************************************************************************************/
    /********************************* Prime generation  *************************************/
    /*****************************************************************************************/

    private byte[] xorBytes(byte []b1, byte[] b2)
    {	byte []b = new byte[b1.length];
	for (int i = 0; i < b.length; i++) b[i] = (byte)(b1[i] ^ b2[i]);
	return b;
    }

    /**
     * This method is the real generator for the DSA keys and splits
     * generation of DSA parameters from DSA parameter spec processing.
     * Using the fields of the instance, it generates the two DSA primes
     * according to the parameters and then generates the generator. Finally,
     * it initializes the parameters with the built-in method and exits.
     */
    private void
    generatePrimes()
    {	BigInteger q, p, g;
	BigInteger seed;
	BigInteger offset;
	BigInteger []W;
	byte []seedbytes;

	BigInteger pLowerBound;

	BigInteger TWO = BigInteger.valueOf(2);
	int L = keySize;
	int N = (L == 2048) ? 256 : 160;

	BigInteger two_power_n = TWO.pow(N);
	String hashName = (L == 2048) ? strings[1] : strings[2];

	int n = (L-1)/N;
	int l1 = ((L -1) - n*N);

	pLowerBound = TWO.pow(L-1); /* 2^(L-1) */
	BigInteger two_power_l = TWO.pow(l1); /* 2^l */

	while(true) {
	    do {
		/* Pick a random N-bit prime q */
		seedbytes = new byte[N/8];
		random.nextBytes(seedbytes);
		seed = new BigInteger(1, seedbytes);
		MessageDigest md;
		try { md = MessageDigest.getInstance(hashName, strings[0]); }
		catch (NoSuchAlgorithmException exc)
		      { throw new RuntimeException(exc.getMessage()); }
		catch (NoSuchProviderException exc)
		      { throw new RuntimeException(exc.getMessage()); }

		/* Compute:
		   u = hashvalue(seed) xor hashvalue((seed + 1) mod 2^N) */
		md.update(seedbytes, 0, seedbytes.length);
		byte []hash1 = md.digest();
		BigInteger seed2 = seed.add(BigInteger.ONE).mod(two_power_n);
		md.reset();
		seedbytes = seed2.toByteArray();
		md.update(seedbytes, 0, seedbytes.length);
		byte []hash2 = md.digest();
		byte[] u = xorBytes(hash1, hash2);
		q = new BigInteger(1, u).setBit(0).setBit(N-1);
	    } while(!q.isProbablePrime(80));

	    /* The same seed is tried with up to 4096 offsets before a
	       different q is generated. */

	    /* Try to find a large prime where p == 1 (mod 2q)*/
	    int counter;
	    for (counter = 0, offset = TWO; counter < 4096; offset = offset.add(offset).add(BigInteger.valueOf(n)).add(BigInteger.ONE), counter++) {
		W = new BigInteger[n+1];
		BigInteger base = seed.add(offset);
		for (int jx = 0; jx <= n; jx++)
		     W[jx] = base.add(BigInteger.valueOf(jx)).mod(two_power_n);
		BigInteger y = W[0];
		for (int jy = 1; jy < n; jy++)
		     y = y.add(W[jy].shiftLeft(N*jy));
		y = y.add((W[n].mod(two_power_l)).shiftLeft(n*N));

		/* Try to find a prime > 2^(L-1) */
		p = pLowerBound.add(y);

		/* Reducing "p" down to p = 1 (mod 2q) here. */
		BigInteger Q = TWO.multiply(q);  // 2q
		p = p.subtract(p.mod(Q).subtract(BigInteger.ONE));

		if(p.compareTo(pLowerBound) < 0) continue;
		if(!p.isProbablePrime(80)) continue;
		g = generateGenerator(p, q);
		initFromPQG(p, q, g);
		return;
	    }
	    /* No prime p found. Search for more q's! */
	}
    }
}
