/*
 * Exposes Cipher's protected constructor, so that a Cipher can be built around a given CipherSpi
 * and provider.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher made directly around a CipherSpi of this provider, so that KeyProtector2 can seal and
 * unseal keys without a provider look-up.
 */
final class CipherForKeyProtector extends Cipher {

    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider, transformation);
    }
}
