/*
 * Lists the accepted AES key lengths for the classes that implement it.
 */
package com.ibm.crypto.provider;

/**
 * Implemented by the AES classes: the AES key sizes in bytes, ascending.
 */
interface AeadEngine {

    int[] AES_KEYSIZES = {16, 24, 32};
}
