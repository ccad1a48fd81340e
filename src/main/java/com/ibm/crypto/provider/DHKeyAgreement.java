package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements Diffie-Hellman Key Agreement between two parties.
 *
 */

public final class DHKeyAgreement extends KeyAgreementSpi implements CipherMarker {

    /* The private value */
    private BigInteger privateValue;
    private BigInteger publicValue;
   
    /* The prime and generator to use */
    private BigInteger prime = null;
    private BigInteger generator = null;
   
    /* boolean that indicates if the do phase is completed */
    private boolean phaseDone = false;

   
    /**
     * Creates a <code>DHKeyAgreement</code> object. 
     */
    public DHKeyAgreement() {
  if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[18]);
  }
    }

    /**
     * Initializes this key agreement with a given key. 
     * The given key is required to have the same prime and generator as
     * this object.
     * 
     * @param key the party's private information. For example, in the case
     * of two-party Diffie-Hellman key exchange, this would be your
     * own Diffie-Hellman private key.
     * @param random the source of randomness
     * @exception InvalidKeyException if the given key is inappropriate for
     * this key agreement, e.g., is of the wrong type or is
     * null.
     */
    @Override
    protected void engineInit(Key key, java.security.SecureRandom random)
  throws InvalidKeyException
    {
        try {
            engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) {
            /* never happens */
        }
    }

    /**
     * Initializes this key agreement with a given key and set of algorithm
     * parameters. 
     * 
     * @param key the party's private information. For example, in the case
     * of two-party Diffie-Hellman key exchange, this would be your
     * own Diffie-Hellman private key. The key must be an instance
     * of a Diffie-Hellman private key
     * (<code>javax.crypto.interfaces.DHPrivateKey</code>).
     * @param params the key agreement parameters
     * @param random the source of randomness
     * @exception InvalidKeyException if the given key is inappropriate for
     * this key agreement, e.g., is of the wrong type, is
     * null, or is not supported.
     * @exception InvalidAlgorithmParameterException if the given parameters
     * are inappropriate for this key agreement.
     */
    @Override
    protected void engineInit(Key key,
         AlgorithmParameterSpec params,
         java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        this.phaseDone = false;
        this.prime = null;
        this.generator = null;
       
        BigInteger keyPrime;
        BigInteger keyGenerator;
       
        // params must be a DHParameterSpec
        if (params != null && !(params instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[12]);
        }
       
        // key must be a DHPrivateKey
        if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
            throw new InvalidKeyException(strings[15]);
        }
   
        javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey)key;
   
        if (params != null) {
            this.prime = ((DHParameterSpec)params).getP();
            this.generator = ((DHParameterSpec)params).getG();
        }

        // key, if initialized, must have the same prime and generator as params
        keyPrime    = dhKey.getParams().getP();
        keyGenerator  = dhKey.getParams().getG();
   
        if (this.prime != null && keyPrime != null &&
     !this.prime.equals(keyPrime))
        {
            throw new InvalidKeyException(strings[13]);
        }
        if (this.generator != null && keyGenerator != null &&
     !this.generator.equals(keyGenerator))
        {
            throw new InvalidKeyException(strings[13]);
        }
       
        // one or both of params/key must contain prime and generator values
        if ((this.prime == null && keyPrime == null) ||
     (this.generator == null && keyGenerator == null))
        {
            throw new InvalidKeyException(strings[14]);
        }

        this.prime = keyPrime;
        this.generator = keyGenerator;
   
        // retrieve the private value
        this.privateValue =  dhKey.getX();
    }
   
    /**
     * Executes the next phase of this key agreement with the given
     * key that was received from one of the other parties involved in this key
     * agreement.
     * @param key the key for this phase. For example, in the case of
     * two-party Diffie-Hellman key exchange, this would be the other
     * party's Diffie-Hellman public key.
     * @param lastPhase flag which indicates whether or not this is the last
     * phase of this key agreement.
     * 
     * @return the (intermediate) key resulting from this phase, or null
     * if this phase does not yield a key
     * 
     * @exception InvalidKeyException if the given key is inappropriate for
     * this phase.
     * @exception IllegalStateException if this key agreement has not been
     * initialized.
     */   
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase)
   throws InvalidKeyException, IllegalStateException
    {
        BigInteger keyPrime;
        BigInteger keyGenerator;
       
        // key must be a DHPublicKey
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
            throw new InvalidKeyException(strings[17]);   
        }
       
        javax.crypto.interfaces.DHPublicKey dhKey = (javax.crypto.interfaces.DHPublicKey)key;
   
        // this must have been initialized
        if (this.prime == null || this.generator == null) {
            throw new IllegalStateException(strings[16]);
      }
         
        // key, if initialized, must have the same prime and generator as this
        keyPrime    = dhKey.getParams().getP();
        keyGenerator  = dhKey.getParams().getG();
        if (keyPrime != null && !this.prime.equals(keyPrime)) {
            throw new InvalidKeyException(strings[13]);
      }
        if (keyGenerator != null && !this.generator.equals(keyGenerator)) {
            throw new InvalidKeyException(strings[13]);
      }
           
        KeyUtil.validate(dhKey);      

        // retrieve the public value
        this.publicValue = dhKey.getY();
   
        // this is now done
        this.phaseDone = true;

        // if this is the last phase, return null
        if (!lastPhase) {
            // if this is not the last phase, return an intermediate value
            byte[] interValue = engineGenerateSecret();
            return new DHPublicKey(new BigInteger(1, interValue),
            this.prime,
            this.generator);
        }
        return null;
    }

    /**
     * Generates the shared secret and returns it in a new buffer.
     * 
     *
     * @return the new buffer with the shared secret
     * 
     * @exception IllegalStateException if this key agreement has not been
     * completed yet
     */
    @Override
    protected byte[] engineGenerateSecret()
   throws IllegalStateException
    {
        if (!this.phaseDone) {
            throw new IllegalStateException(strings[9]);
        }
       
        // reset phaseDone
        this.phaseDone = false;

  BigInteger P = this.prime;

        // form the shared secret : ZZ = (gA ** SB mod P) or (gB ** SA mod P)
        // this is just g ** (SA*SB) mod P
  // the result is returned with exactly the byte length of the prime

  int nbytes = (P.bitLength() + 7) >>> 3;
  byte[] secret = publicValue.modPow(this.privateValue, P).toByteArray();

  if (secret.length == nbytes) 
  {
   return secret;
  }
  byte[] rs = new byte[nbytes];
  if (secret.length < nbytes) 
  {
   System.arraycopy(secret, 0, rs, nbytes - secret.length,
      secret.length);
  }
  else if ((secret.length == nbytes + 1) && (secret[0] == 0)) 
  {
   System.arraycopy(secret, 1, rs, 0, nbytes);
  } 
  else 
   throw new ProviderException(strings[19]);    
  return rs;
     }
 
    /**
     * Generates the shared secret, and places it into the buffer
     * <code>sharedSecret</code>, beginning at <code>offset</code>.
     * 
     *
     * @param sharedSecret the buffer for the shared secret
     * @param offset the offset
     * 
     * @return the number of bytes placed into <code>sharedSecret</code>
     * 
     * @exception IllegalStateException if this key agreement has not been
     * completed yet
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the secret
     */
    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
   throws IllegalStateException, ShortBufferException
    {
        if (!this.phaseDone) {
            throw new IllegalStateException(strings[9]);
        }
       
        if (sharedSecret == null) {
      throw new ShortBufferException(strings[10]);
        }
           
        byte[] secret = engineGenerateSecret();
       
  if ((sharedSecret.length - offset) < secret.length) {

   this.phaseDone = true;// reset the phaseDone so that error-recovery without re-initialization is possible.
   
   throw new ShortBufferException(strings[11]);
  }
           
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);    
       
        return (secret.length);
    }
    /**
     * Creates the shared secret and returns it as a secret key object
     * of the requested algorithm type.
     * 
     *
     * @param algorithm the requested secret key algorithm
     * 
     * @return the shared secret key
     * 
     * @exception IllegalStateException if this key agreement has not been
     * completed yet
     * @exception NoSuchAlgorithmException if the requested secret key
     * algorithm is not available
     * @exception InvalidKeyException if the shared secret key material cannot
     * be used to generate a secret key of the requested algorithm type (e.g.,
     * the key material is too short)
     *
     */
    @Override
    protected SecretKey engineGenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException,
    InvalidKeyException
    {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[7]);
        }
       
        byte[] secret = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(strings[5])) {
            return new DESKey(secret);
        }
        else if (algorithm.equalsIgnoreCase(strings[3]) ||
     algorithm.equalsIgnoreCase(strings[4]))
        {
            return new DESedeKey(secret);
        }
        // take at most the first 56 bytes
        else if (algorithm.equalsIgnoreCase(strings[0])) {
      int len = secret.length;
   
      if (len >= 56) len = 56;
      return new SecretKeySpec(secret, 0, len,
             strings[0]);
        }
        else if (algorithm.equalsIgnoreCase(strings[1]))
        {
            int len = secret.length;
           
            // use the largest supported AES key size that fits the secret
            SecretKeySpec key = null;
          for(int i = AeadEngine.AES_KEYSIZES.length - 1; key == null && i >= 0; i--)
            {
                if (len >= AeadEngine.AES_KEYSIZES[i]) 
                {
                    len = AeadEngine.AES_KEYSIZES[i];
                    key = new SecretKeySpec(secret, 0, len,
                                            strings[1]);
                }
            }
            if (key == null) {
                throw new InvalidKeyException(strings[8]);
            }
            return key;

        }
        else if (algorithm.equals(strings[6]))
        {
            return new SecretKeySpec(
          KeyUtil.trimZeroes(secret), strings[6]);
        }

        throw new NoSuchAlgorithmException(strings[2] + algorithm);
    }

    private static final String[] strings;

    static {
  String[] s = new String[20];
  s[0] = decode("");
  s[1] = decode("");
  s[2] = decode("");
  s[3] = decode("");
  s[4] = decode("");
  s[5] = decode("");
  s[6] = decode("");
  s[7] = decode("");
  s[8] = decode("");
  s[9] = decode("");
  s[10] = decode("");
  s[11] = decode("");
  s[12] = decode("");
  s[13] = decode("");
  s[14] = decode("");
  s[15] = decode("");
  s[16] = decode("");
  s[17] = decode("");
  s[18] = decode("");
  s[19] = decode("");
  strings = s;
    }

    // Reverses the XOR masking applied to the string table.
    private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
   mask = 115;
   break;
      case 1:
   mask = 43;
   break;
      case 2:
   mask = 43;
   break;
      case 3:
   mask = 64;
   break;
      default:
   mask = 112;
   break;
      }
      chars[i] = (char) (chars[i] ^ mask);
  }
  return new String(chars).intern();
    }
}
