/*
 * Gives every caller the same SecureRandom instance, which is created once when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Holds the one default SecureRandom that this provider's services share when the caller gives none.
 */
final class JCAUtil {
    private static final SecureRandom secureRandom = new SecureRandom();

    static SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
