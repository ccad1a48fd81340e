/*
 * Declares an abstract cipher contract with authentication. Subclasses report a block size, accept
 * a key with or without parameters, and encrypt or decrypt a region of one array into another
 * array at an offset. The checked variants pass their arguments unchanged to encrypt and decrypt
 * unless a subclass overrides them.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

abstract class AuthCipherBase
{
    abstract int getBlockSize();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, ShortBufferException;

    /**
     * By default this adds no checks beyond whatever encrypt itself performs.
     */
    void encryptChecked(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, ShortBufferException
    {
        encrypt(in, inOfs, inLen, out, outOfs);
    }

    abstract void decrypt(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, AEADBadTagException;

    /**
     * By default this adds no checks beyond whatever decrypt itself performs.
     */
    void decryptChecked(byte in[], int inOfs, int inLen, byte out[], int outOfs)
        throws IllegalBlockSizeException, AEADBadTagException
    {
        decrypt(in, inOfs, inLen, out, outOfs);
    }
}
