/*
 * Defines the IBMJCE provider. The constructor registers each algorithm as a CreatingService,
 * which builds its class by reflection when the JCA asks for an instance. isVerified lets service
 * classes confirm that they share the provider's code source and that this source has passed
 * JarVerifier. That verification runs once, under the class lock, and its result, pass or fail, is
 * kept for as long as the class is loaded.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The IBMJCE security provider: registers this package's ciphers, MACs, key generators, key factories,
 * signatures, key agreements, key stores, certificate factory and secure random generators with the JCA.
 *
 * <p>Every service class checks at construction that it comes from this provider's own code source and
 * that this code source has passed the provider's self-verification (see {@link #isVerified(Class)}).
 */
public final class IBMJCE extends Provider
{
    private static final long serialVersionUID = 1L;

    // Result of the self-verification of the provider's code source: null until it has run
    private static Boolean selfVerified;

    public IBMJCE()
    {
        // Each add call below maps one service type and algorithm name to an implementing class;
        // any further strings are aliases the JCA also resolves, such as TripleDES for DESede.
        super("IBMJCE", "1.0", "IBMJCE provider: ciphers, MACs, key generators, key factories, signatures, "
                + "key agreement, key stores, certificate factory and secure random");

        // ARCFOUR, RC4 and SEAL
        add("Cipher", "ARCFOUR", ARCFOUR.class);
        add("Cipher", "RC4", RC4.class);
        add("Cipher", "SEAL", Seal.class);
        add("KeyGenerator", "ARCFOUR", ARCFOURKeyGenerator.class);
        add("KeyGenerator", "RC4", RC4KeyGenerator.class);
        add("KeyGenerator", "SEAL", SealKeyGenerator.class);
        add("Cipher", "PBEWithSHAAnd40BitRC4", PBEWithSHAAnd40BitRC4.class);
        add("Cipher", "PBEWithSHAAnd128BitRC4", PBEWithSHAAnd128BitRC4.class);

        // Blowfish
        add("Cipher", "Blowfish", BlowfishCipher.class);
        add("KeyGenerator", "Blowfish", BlowfishKeyGenerator.class);

        // DES and triple DES
        add("Cipher", "DES", DESCipher.class);
        add("Cipher", "DESede", DESedeCipher.class, "TripleDES");
        add("Cipher", "DES/CBC/NoPadding", DCNP.class);
        add("KeyGenerator", "DESede", DESedeKeyGenerator.class);

        // AES
        add("Cipher", "AES", AESCipher.class);
        add("Cipher", "AESWrap", AESWrapCipher.class);
        add("Cipher", "AES/GCM/NoPadding", AESGCMCipher.class);
        add("SecretKeyFactory", "AES", AESKeyFactory.class);

        // MARS and RC2
        add("Cipher", "MARS", Mars.class);
        add("Cipher", "RC2", RC2.class);

        // Password-based encryption
        add("Cipher", "PBEWithMD2AndDES", PBEWithMD2AndDESCipher.class);
        add("Cipher", "PBEWithMD5AndDES", PBEWithMD5AndDESCipher.class);
        add("Cipher", "PBEWithSHA1AndDES", PBEWithSHA1AndDESCipher.class);
        add("Cipher", "PBEWithMD2AndRC2", PBEWithMD2AndRC2.class);
        add("Cipher", "PBEWithMD5AndRC2", PBEWithMD5AndRC2.class);
        add("Cipher", "PBEWithSHA1AndRC2", PBEWithSHA1AndRC2.class);
        add("Cipher", "PBEWithMD2AndTripleDES", PBEWithMD2AndTripleDESCipher.class);
        add("Cipher", "PBEWithMD5AndTripleDES", PBEWithMD5AndTripleDESCipher.class);
        add("Cipher", "PBEWithSHA1AndTripleDES", PBEWithSHA1AndTripleDESCipher.class);
        add("Cipher", "PBEWithSHAAnd2KeyTripleDES", PBEWithSHAAnd2KeyTripleDESCipher.class);
        add("Cipher", "PBEWithSHAAnd3KeyTripleDES", PBEWithSHAAnd3KeyTripleDESCipher.class);
        add("Cipher", "PBEWithSHAAnd40BitRC2", PBEWithSHAAnd40BitRC2.class);
        add("Cipher", "PBEWithSHAAnd128BitRC2", PBEWithSHAAnd128BitRC2.class);
        add("SecretKeyFactory", "PBKDF2WithHmacSHA1", PBKDF2HmacSHA1Factory.class);

        // HMAC
        add("KeyGenerator", "HmacMD2", HmacMD2KeyGenerator.class);
        add("KeyGenerator", "HmacMD5", HmacMD5KeyGenerator.class);
        add("KeyGenerator", "HmacSHA1", HmacSHA1KeyGenerator.class);
        add("KeyGenerator", "HmacSHA224", HmacSHA224KeyGenerator.class);
        add("KeyGenerator", "HmacSHA256", HmacSHA256KeyGenerator.class);
        add("Mac", "HmacMD2", HmacMD2.class);
        add("Mac", "HmacSHA1", HmacSHA1.class);
        add("Mac", "HmacSHA224", HmacSHA224.class);
        add("Mac", "HmacSHA256", HmacSHA256.class);
        add("Mac", "HmacSHA384", HmacSHA384.class);

        // Parameters and PKCS#5 keys
        add("AlgorithmParameters", "Blowfish", BlowfishParameters.class);
        add("AlgorithmParameters", "DESede", DESedeParameters.class);
        add("AlgorithmParameters", "DSA", DSAParameters.class);
        add("AlgorithmParameters", "PBE", PBEParameters.class);
        add("AlgorithmParameters", "PBM", PBMParameters.class);
        add("Mac", "PBM", PBM.class);
        add("SecretKeyFactory", "PKCS5Derived", PKCS5DerivedKeyFactory.class);

        // RSA
        add("KeyPairGenerator", "RSA", RSAKeyPairGenerator.class);
        add("Signature", "RSASSA-PSS", RSAPSSSignature.class);

        // DSA, Diffie-Hellman and ElGamal
        add("AlgorithmParameterGenerator", "DSA", DSAParameterGenerator.class);
        add("AlgorithmParameterGenerator", "DH", DHParameterGenerator.class, "DiffieHellman");
        add("KeyFactory", "DSA", DSAKeyFactory.class);
        add("KeyPairGenerator", "DSA", DSAKeyPairGenerator.class);
        add("Signature", "SHA1withDSA", SHA1withDSA.class);
        add("Signature", "SHA256withDSA", SHA256withDSA.class);
        add("KeyFactory", "DH", DHKeyFactory.class, "DiffieHellman");
        add("KeyPairGenerator", "DH", DHKeyPairGenerator.class, "DiffieHellman");
        add("KeyAgreement", "DH", DHKeyAgreement.class, "DiffieHellman");
        add("Cipher", "ElGamal", ELGamalCipher.class);

        // Elliptic curves
        add("KeyPairGenerator", "EC", ECKeyPairGenerator.class);
        add("KeyFactory", "EC", ECKeyFactory.class);
        add("KeyAgreement", "ECDH", ECDHKeyAgreement.class);
        add("Signature", "SHA256withECDSA", SHA2withECDSA.class);
        add("Signature", "SHA3-256withECDSA", SHA3withECDSA.class);

        // Key stores
        add("KeyStore", "JCEKS", JceKeyStore.class);
        add("KeyStore", "PKCS12", PKCS12KeyStore.class);
        add("KeyStore", "PKCS12S", PKCS12KeyStoreS.class);
        add("KeyStore", "PKCS12V2", PKCS12KeyStoreV2.class);
        add("KeyStore", "JCERACFKS", JceRACFKeyStore.class);

        // Certificates
        add("CertificateFactory", "X.509", X509Factory.class);

        // TLS and random
        add("KeyGenerator", "TlsRsaPremasterSecret", TlsRsaPremasterSecretGenerator.class);
        add("SecureRandom", "HASHDRBG", HASHDRBG.class);
        add("SecureRandom", "SHA5DRBG", SHA5DRBG.class);
    }

    private void add(String type, String algorithm, Class<?> implementation, String... aliases)
    {
        // putService replaces an earlier service with the same type and algorithm, so a repeated
        // name keeps only its last class.
        putService(new CreatingService(this, type, algorithm, implementation, aliases));
    }

    /**
     * A service that creates its implementation directly, so that classes that are not public can be
     * registered too.
     */
    private static final class CreatingService extends Provider.Service
    {
        private final Class<?> implementation;

        CreatingService(Provider provider, String type, String algorithm, Class<?> implementation, String[] aliases)
        {
            // Passes the class name and aliases to Provider.Service; the null map means the
            // service declares no attributes.
            super(provider, type, algorithm, implementation.getName(), Arrays.asList(aliases), null);
            this.implementation = implementation;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
        {
            try
            {
                // Only a no-argument constructor is used; constructorParameter plays no part.
                Constructor<?> constructor = implementation.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            catch (InvocationTargetException e)
            {
                // Caught before the general case so that an exception thrown by the constructor
                // itself is reported as the cause, not its reflective wrapper.
                throw new NoSuchAlgorithmException("Error constructing implementation of " + getType() + "."
                        + getAlgorithm(), e.getCause());
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                // Missing constructors, access failures and class linkage errors all become
                // NoSuchAlgorithmException, which getInstance callers already handle.
                throw new NoSuchAlgorithmException("Cannot create implementation of " + getType() + "."
                        + getAlgorithm(), e);
            }
        }
    }

    /**
     * Accepts a class only when it comes from the same code source as this provider and that code source
     * has passed the provider's self-verification, which is done once and remembered.
     */
    static boolean isVerified(Class<?> c)
    {
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        CodeSource other = c.getProtectionDomain().getCodeSource();
        // A class from another location or with other certificates fails here, as does a provider
        // with no known location; CodeSource.equals compares both location and certificates.
        if (own == null || own.getLocation() == null || !own.equals(other))
            return false;
        // Only classes sharing the provider's code source reach the one-time verification.
        return verifySelf(own);
    }

    private static synchronized boolean verifySelf(CodeSource own)
    {
        // Checked under the class lock, so concurrent first callers run JarVerifier once and later
        // callers read the stored answer.
        if (selfVerified == null)
        {
            URL location = own.getLocation();
            Certificate[] certificates = own.getCertificates();
            // The first certificate of the code source is taken as the signer; an unsigned source
            // passes null.
            X509Certificate signer = certificates != null && certificates.length > 0
                    ? (X509Certificate) certificates[0] : null;
            try
            {
                // Any exception from verification records FALSE, and because selfVerified is then
                // no longer null, verification never runs again.
                new JarVerifier(location).verify(signer);
                selfVerified = Boolean.TRUE;
            }
            catch (Exception e)
            {
                selfVerified = Boolean.FALSE;
            }
        }
        return selfVerified.booleanValue();
    }

}
