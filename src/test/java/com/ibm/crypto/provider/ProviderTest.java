/*
 * Checks IBMJCE.isVerified, which should accept a class only when it is part of the provider's own
 * code. A provider class passes, while a JDK class and this test class fail, even though the test
 * class shares the provider's package. A BaseKeyGenerator subclass defined here cannot even be
 * built: its constructor is expected to throw SecurityException, so the check also runs when a
 * service object is created.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.junit.jupiter.api.Test;

class ProviderTest {

    // A service class that does not come from the provider's jar
    static final class ForeignKeyGenerator extends BaseKeyGenerator {
        ForeignKeyGenerator() {
            super("HmacSHA256", 32);
        }
    }

    @Test
    void classCheckAcceptsOnlyTheProvidersOwnClasses() {
        Security.addProvider(new IBMJCE());
        assertTrue(IBMJCE.isVerified(ARCFOUR.class));
        assertFalse(IBMJCE.isVerified(String.class));
        assertFalse(IBMJCE.isVerified(ProviderTest.class));
        assertThrows(SecurityException.class, ForeignKeyGenerator::new);
    }
}
