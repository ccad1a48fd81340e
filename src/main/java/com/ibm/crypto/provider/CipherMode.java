/*
 * Defines the contract shared by block cores and the modes that wrap them. A mode holds a core
 * attached through setCipher and feeds it whole blocks, while both kinds answer getBlockSize,
 * init, encrypt and decrypt. Callers must init before encrypting or decrypting, and use the final
 * variants for the last chunk so that a mode can treat it apart.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The base of every cipher mode (ECB, CBC, CFB, OFB, PCBC, counter, CTS) and of every block core
 * (the bare block function of one algorithm). A cipher class runs its data through a mode, and the
 * mode runs whole blocks through the core that was attached to it with {@link #setCipher}.
 */
abstract class CipherMode {

    // The block size in bytes: a core's block, or the segment a mode works in
    abstract int getBlockSize();

    // Sets the key up with no parameters; a mode with an IV makes a random one
    abstract void init(Key key) throws InvalidKeyException;

    // Sets the key up with parameters: an IV for a mode, an algorithm's own spec (RC2, RC5) for a core
    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    // Encrypts len bytes of in at inOff into out at outOff (a core: one block; a mode: whole blocks or segments)
    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    // Decrypts len bytes of in at inOff into out at outOff, as encrypt
    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    // Encrypts the last chunk of a message; modes that treat it apart (CTS) override this
    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // By default the last chunk goes through encrypt, so it must meet the same length rules.
        encrypt(in, inOff, len, out, outOff);
    }

    // Decrypts the last chunk of a message; modes that treat it apart (CTS) override this
    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // By default the last chunk goes through decrypt, with its length rules.
        decrypt(in, inOff, len, out, outOff);
    }

    // Attaches the block core a mode runs its blocks through; a core has none and refuses
    void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
        // Cores inherit this, so attaching a core to a core fails; modes override it.
        throw new NoSuchAlgorithmException(getClass().getName() + " takes no inner cipher");
    }
}
