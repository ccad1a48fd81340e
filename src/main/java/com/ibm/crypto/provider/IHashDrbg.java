/*
 * Declares a hash-based DRBG's operations: init takes the hash name, security strength, starting
 * entropy and a prediction-resistance flag and may throw IllegalArgumentException; instantiate,
 * generate and reseed use that setup.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;

// The public operations of a hash-based deterministic random bit generator (NIST SP 800-90A)
public interface IHashDrbg {

    int init(String hashName, int secStrength, ByteBuffer startingEntropy, boolean resistant)
            throws IllegalArgumentException;

    void instantiate(byte[] nonce, byte[] personalization_string);

    byte[] generate(int n, boolean prediction_resistance, byte[] additional_input);

    void reseed(byte[] additional_input);
}
