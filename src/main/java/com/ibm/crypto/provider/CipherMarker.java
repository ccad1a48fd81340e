package com.ibm.crypto.provider;

/**
 * Marks the provider's cipher and key agreement classes; it has no members.
 */
interface CipherMarker {
}
