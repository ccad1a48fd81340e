package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The DSAKeyPairGenerator object is a KeyPairGenerator.
 */

public class DSAKeyPairGenerator extends KeyPairGenerator implements
    java.security.interfaces.DSAKeyPairGenerator {
    // private member variables
    private int keySize = 2048;

    private java.security.SecureRandom random;

    private DSAParameterSpec paramSpec;

    private static final BigInteger TWO = BigInteger.valueOf(2);

    // XOR mask applied to the stored strings, cycled per character
    private static final int[] MASK = {67, 14, 71, 87, 30};

    private static final String[] strings = {
		unmask(""),
		unmask(""), unmask(""),
		unmask(""),
		unmask(""),
		unmask(""), unmask(""),
		unmask("")
	    };

  private static String unmask(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
          chars[i] = (char) (chars[i] ^ MASK[i % 5]);
      }
      return new String(chars).intern();
  }

  /**
   * Constructor
   */
  public DSAKeyPairGenerator() {
    super(strings[5]); // Algorithm name
    initialize(keySize, null);
  }

    // Public methods...

  /**
   ** This method initializes this key pair generator using
   ** the generation parameters given in the paremSpec parameter.
   **
   ** @param paramSpec           The DSA generation parameters to use
   ** @param random             The SecureRandom object to use.
   **
   ** @exception InvalidAlgorithmParameterException
   ***********************************************************************
   */
  public void initialize (AlgorithmParameterSpec paramSpec, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException {
    this.paramSpec = (DSAParameterSpec) paramSpec;
    this.random = random;
  }

    // initialize the key pair generator with a key size

  /**
   ** This method initializes this key pair generator for a particular
   ** kind and size DSA keys. It uses the system-specified DSA parameters.
   **
   ** Note: The key size can range between 512 to 2048 bits, but must
   ** be a multiple of 64.
   **
   ** @param key_size size of key in bits
   ** @param random a source of randomness
   **
   ** @exception InvalidParameterException if 'key_size' is not a multiple
   ** of 64, or is not in the range 512 to 2048.
   ***********************************************************************
   */
  public void initialize(int key_size, java.security.SecureRandom random) {
    if (key_size < 512
        || key_size > 2048 || key_size % 64 != 0)
            throw new InvalidParameterException(strings[3]);

    // overwrite any previous value set with the value passed as a parameter.
    this.keySize = key_size;
    this.random = random;
    this.paramSpec = null;

  }

  /**
   * This method initializes this key pair generator for a particular
   * kind and size DSA keys. It uses the system-specified DSA parameters.
   * 
   * Note: The key size can range between 512 to 2048 bits, but must be
   * a multiple of 64.
   * 
   * @param key_size size of key in bits
   * @param new_system if true the parameters are chosen when a key pair is
   * generated, if false the precomputed system DSAParameters are loaded now.
   * @param random a source of randomness
   * 
   * @exception InvalidParameterException if 'key_size' is not a multiple of 64, or is 
   * not in the range 512 to 2048.
   */
  public void initialize( int key_size, boolean new_system, java.security.SecureRandom random )
  {
    if (key_size < 512 ||
    key_size > 2048 || key_size % 64 != 0)
      throw new InvalidParameterException (strings[3]);

	this.keySize = key_size;
	this.random = random;

	if (new_system) {
	    this.paramSpec = null;
	}
	else {
		loadDefaultParams();
		if (paramSpec == null)
			throw new InvalidParameterException(strings[4]);
	}
  }

  /**
   ** This method initializes this key pair generator for
   ** a particular DSA parameter set.
   **
   ** @param params
   ** @param random a source of randomness
   **
   ** @exception InvalidParameterException
   **            if 'params' is null
   **            if the lenght of 'p' is not a multiple of 64
   **            if the lenght of 'p' is not in the range 512 to 2048.
   ***********************************************************************
   */
  public void initialize (DSAParams params, java.security.SecureRandom random) {
    if (params == null)
      throw new InvalidParameterException(strings[6]);

    DSAParameterSpec tmp = new DSAParameterSpec(params.getP(),
                                                params.getQ(),
                                                params.getG());

    int p_bitSize = params.getP().bitLength();

    if (p_bitSize < 512
        || p_bitSize > 2048
        || p_bitSize % 64 != 0)
      throw new InvalidParameterException(strings[3]);
    this.keySize = p_bitSize;
    this.paramSpec = tmp;
    this.random = random;
  }

    // Private methods...

    // generateK:
    // computes a random value reduced modulo q from two random seeds
    // and a message digest

  private BigInteger generateK() {
      int c = (keySize==2048 ? 256 : 160);
      String oid = (keySize==2048 ?
		    strings[0] : strings[1]);

      byte[] xseedj = new byte[c/8];
      random.nextBytes(xseedj);
      BigInteger xseedj_bi = new BigInteger(1, xseedj);

      byte[] xsj = new byte[c/8];
      random.nextBytes(xsj);
      BigInteger xsj_bi = new BigInteger(1, xsj);

      BigInteger xj = xseedj_bi.add(xsj_bi).mod(TWO.pow(c));
      byte[] x = xj.toByteArray();

      MessageDigest md = null;
      try {
	  md = MessageDigest.getInstance(oid, strings[2]);
      }
      catch (NoSuchAlgorithmException nsae) {
	  // This should never happen
	  throw new RuntimeException(nsae.getMessage());
      }
      catch (NoSuchProviderException nspe) {
	  // This should never happen
	  throw new RuntimeException(nspe.getMessage());
      }
      md.update(x, 0, x.length);
      byte[] buffer = md.digest();

      // k = x mod q
      return (new BigInteger(1, buffer)).mod(paramSpec.getQ());
  }

  private BigInteger computePublicValue(BigInteger k) {
      // public value: y = ((g ^ k) mod p)
      return paramSpec.getG().modPow(k, paramSpec.getP());
  }

  /**
   ** Generate the a key pair.
   ** The key size must have been initialized either at creation time or by a
   ** call to initialize.
   **
   ** @return the new key pair
   ***********************************************************************
   */
  public KeyPair generateKeyPair () {

    if (random == null)
      try {
	  random = java.security.SecureRandom.getInstance(strings[7]);
      } catch (NoSuchAlgorithmException nsae) {
	  random = new java.security.SecureRandom();
      }
    if (paramSpec == null)
      loadDefaultParams();

    BigInteger k = generateK();

        DSAPrivateKey priv = null;
        try {
            priv = new DSAPrivateKey( k, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
        } catch (Exception e) {
        }

    BigInteger y = computePublicValue(k);
    DSAPublicKey pub = null;
    try {
        pub = new DSAPublicKey( y, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG() );
    } catch (Exception e) {
    }
        
    return new KeyPair(pub, priv);
  }
    // generateKeyPair

  private void loadDefaultParams () {
      switch (keySize) {
      case 512:
	paramSpec = new DSAParameterSpec
	    (DSAParameterGenerator.p512,
	     DSAParameterGenerator.q512,
	     DSAParameterGenerator.g512);
	break;
      case 768:
	paramSpec = new DSAParameterSpec
	    (DSAParameterGenerator.p768,
	     DSAParameterGenerator.q768,
	     DSAParameterGenerator.g768);
	break;
      case 1024:
	paramSpec = new DSAParameterSpec
	    (DSAParameterGenerator.p1024,
	     DSAParameterGenerator.q1024,
	     DSAParameterGenerator.g1024);
	break;
      case 2048:
	paramSpec = new DSAParameterSpec
	    (DSAParameterGenerator.p2048,
	     DSAParameterGenerator.q2048,
	     DSAParameterGenerator.g2048);
	break;
      default:
	AlgorithmParameterGenerator apg = null;
	try {
	    apg = AlgorithmParameterGenerator.getInstance
	    (strings[5], strings[2]);
	} catch (NoSuchAlgorithmException nsae) {
	    // This should never happen
	    throw new RuntimeException(nsae.getMessage());
	} catch (NoSuchProviderException nspe) {
	    // This should never happen
	    throw new RuntimeException(nspe.getMessage());
	}
	apg.init(keySize, this.random);
	AlgorithmParameters ap = apg.generateParameters();
	try {
	    paramSpec = ap.getParameterSpec(DSAParameterSpec.class);
	}
	catch (InvalidParameterSpecException ipse) { 
	    throw new Error();
	}
      }
  }

}
// class DSAKeyPairGenerator
