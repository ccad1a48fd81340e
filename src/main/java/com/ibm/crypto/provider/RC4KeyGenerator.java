/*
 * Key generator for RC4 keys that hands all of its work to an RC4KeyGenerator2 built in the
 * constructor. Initialising with a random source or a key size is forwarded to that object, and
 * generated keys come from it as well. Initialising with a parameter spec always fails, since none
 * is accepted.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi {

    private final static String[] messages;
    /**
     * Created once per instance, so every init and generate call acts on the same generator state.
     */
    private RC4KeyGenerator2 keyGen;

    static {
        messages = new String[3];
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
    }

    public RC4KeyGenerator() {
        // the provider must accept this class before it can be used
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(messages[0]);
        }
        this.keyGen = new RC4KeyGenerator2(messages[1]);
    }

    protected void engineInit(SecureRandom random) {
        keyGen.setRandom(random);
    }

    protected void engineInit(AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        // Every parameter spec is rejected, including null.
        throw new InvalidAlgorithmParameterException(messages[2]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
        keyGen.init(keysize, random);
    }

    protected SecretKey engineGenerateKey() {
        return keyGen.generateKey();
    }

}
