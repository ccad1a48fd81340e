/*
 * Wraps and unwraps keys with AES and supports nothing else: the update and doFinal paths all
 * throw. Wrapping puts an 8-byte integrity value in front of the key bytes. A single 8-byte key is
 * then encrypted as one 16-byte block, and longer keys go through six rounds of AES over 8-byte
 * halves, with a step counter mixed into the integrity register. A key whose length is not a
 * multiple of 8 is zero-padded, and its length is carried in the integrity value. Unwrapping runs
 * the rounds backwards and checks the recovered value. An init call must come first, because it
 * sets the direction flag and keys the AES engine that the ECB mode object drives.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AESWrapCipher
extends CipherSpi implements AeadEngine {
  /**
   * Integrity value used for keys whose length is a multiple of 8, and the value unwrapping
   * compares against before it falls back to the length-carrying form.
   */
  private static final byte[] defaultIv;
  /**
   * Bytes that begin a length-carrying integrity value; the 4-byte big-endian key length follows
   * them.
   */
  private static final byte[] altIcvPrefix;
  private static final int AES_BLOCK_SIZE = 16;
  private int blockSize = 0;
  /**
   * ECB mode object built in the constructor around the aes engine; every block encryption and
   * decryption goes through it.
   */
  private CipherMode aesCipher = null;
  private AESCrypt aes;
  /**
   * Set by engineInit; it decides whether engineGetOutputSize adds or subtracts the 8 integrity
   * bytes.
   */
  private boolean unwrapMode = false;
  private static final String[] strings;

  public AESWrapCipher() {
    // Construction is refused with a SecurityException unless the provider check passes for this
    // class.
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[0]);
    }
    try {
      this.createAes();
      this.blockSize = AES_BLOCK_SIZE;
      ECBMode ecbMode = new ECBMode();
      ecbMode.setCipher(this.aes);
      this.aesCipher = ecbMode;
    }
    catch (NoSuchAlgorithmException e) {
       return;
    }
  }

  private void createAes() {
    this.aes = new AESCrypt();
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Only one mode name is accepted, compared case-insensitively.
    if (!mode.equalsIgnoreCase(strings[15])) {
      throw new NoSuchAlgorithmException(mode + strings[7]);
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase(strings[8])) {
      throw new NoSuchPaddingException(padding + strings[7]);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return AES_BLOCK_SIZE;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    int outputLen = 0;
    // Wrapping adds 8 bytes and unwrapping removes 8, clamped at zero, so an unwrap of a 4-byte
    // input reports 0.
    outputLen = this.unwrapMode ? (inputLen - 8) : (inputLen + 8);
    return outputLen < 0 ? 0 : outputLen;
  }

  @Override
  protected byte[] engineGetIV() {
    return null;
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
    // Only the wrap and unwrap modes are allowed; encrypt and decrypt modes get an
    // UnsupportedOperationException.
    if (opmode == Cipher.WRAP_MODE) {
      this.unwrapMode = false;
    } else if (opmode == Cipher.UNWRAP_MODE) {
      this.unwrapMode = true;
    } else {
      throw new UnsupportedOperationException(strings[10]);
    }
    // The key is handed to the mode object before aes.expandKey runs, so both steps are needed
    // before any wrap or unwrap.
    this.aesCipher.init(key);
    this.aes.expandKey();
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // No parameters are accepted, because the integrity value is fixed; any non-null spec is
    // rejected.
    if (algorithmParameterSpec != null) {
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    this.engineInit(opmode, key, secureRandom);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (algorithmParameters != null) {
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    this.engineInit(opmode, key, secureRandom);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Data can only pass through engineWrap and engineUnwrap, so every update and doFinal variant
    // throws.
    throw new IllegalStateException(strings[9]);
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
    throw new IllegalStateException(strings[9]);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    throw new IllegalStateException(strings[9]);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    throw new IllegalStateException(strings[9]);
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (!AESCrypt.isValidKeySize(encoded.length)) {
      throw new InvalidKeyException(strings[14] + encoded.length + strings[13]);
    }
    // The result is in bits, for example 24 encoded bytes give 192.
    return encoded.length * 8;
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (encoded == null || encoded.length == 0) {
      throw new InvalidKeyException(strings[12]);
    }
    byte[] wrapped = new byte[encoded.length + 8];
    // An 8-byte key gives a 16-byte buffer of integrity value followed by key, which is exactly
    // one AES block, so a single ECB encryption replaces the rounds.
    if (encoded.length == 8) {
      System.arraycopy(defaultIv, 0, wrapped, 0, defaultIv.length);
      System.arraycopy(encoded, 0, wrapped, defaultIv.length, 8);
      this.aesCipher.encrypt(wrapped, 0, wrapped.length, wrapped, 0);
    } else if (encoded.length % 8 != 0) {
      wrapped = this.wrapWithLength(key);
    } else {
      // The remaining case is a multiple of 8 other than 8: for example, a 16-byte key gives 24
      // output bytes after 2 blocks × 6 rounds = 12 steps.
      this.wrapRounds(defaultIv, encoded, wrapped);
    }
    return wrapped;
  }

  // Wraps a key whose length is not a multiple of 8: the ICV carries the key length and the key is zero-padded.
  private byte[] wrapWithLength(Key key) throws InvalidKeyException, IllegalBlockSizeException {
    byte[] encoded = key.getEncoded();
    if (encoded == null || encoded.length == 0) {
      throw new InvalidKeyException(strings[12]);
    }
    int keyLength = encoded.length;
    byte[] icv = new byte[8];
    System.arraycopy(altIcvPrefix, 0, icv, 0, altIcvPrefix.length);
    byte[] buffer = null;
    buffer = AESWrapCipher.lengthToBytes(keyLength);
    System.arraycopy(buffer, 0, icv, altIcvPrefix.length, buffer.length);
    // The block count is rounded up: a 20-byte key gives 3 blocks, 24 padded bytes and a 32-byte
    // result.
    int blocks = keyLength / 8;
    if (keyLength % 8 != 0) {
      ++blocks;
    }
    buffer = new byte[(blocks + 1) * 8];
    byte[] padded = new byte[blocks * 8];
    Arrays.fill(padded, (byte)0);
    System.arraycopy(encoded, 0, padded, 0, encoded.length);
    // When the padded key fits in one 8-byte block, the integrity value and the key together form
    // a single AES block and are encrypted once, as in the 8-byte case of engineWrap.
    if (blocks == 1) {
      byte[] block = new byte[AES_BLOCK_SIZE];
      System.arraycopy(icv, 0, block, 0, icv.length);
      System.arraycopy(padded, 0, block, icv.length, 8);
      this.aesCipher.encrypt(block, 0, block.length, buffer, 0);
    } else {
      this.wrapRounds(icv, padded, buffer);
    }
    return buffer;
  }

  /**
   * Output holds the register in its first 8 bytes and the data blocks after it. For each of 6
   * rounds and each block i, register plus block i is encrypted, counter i + round × blockCount is
   * XORed in, and the two halves are written back. The counter runs from 1 to 6 × blockCount.
   */
  private void wrapRounds(byte[] icv, byte[] data, byte[] output) throws IllegalBlockSizeException, InvalidKeyException {
    System.arraycopy(icv, 0, output, 0, icv.length);
    System.arraycopy(data, 0, output, icv.length, data.length);
    int blockCount = data.length / 8;
    byte[] block = new byte[AES_BLOCK_SIZE];
    int round = 0;
    while (round < 6) {
      for (int i = 1; i <= blockCount; ++i) {
        int counter = i + round * blockCount;
        System.arraycopy(output, 0, block, 0, icv.length);
        System.arraycopy(output, i * 8, block, icv.length, 8);
        this.aesCipher.encrypt(block, 0, block.length, block, 0);
        // XOR the step counter into the register, least significant byte last
        int shift = 1;
        // The counter is XORed big-endian into the register's low bytes: 300 (0x012C) changes byte
        // 7 by 0x2C and byte 6 by 0x01.
        while (counter != 0) {
          int pos = icv.length - shift;
          block[pos] = (byte)(block[pos] ^ (byte)counter);
          counter >>>= 8;
          ++shift;
        }
        System.arraycopy(block, 0, output, 0, icv.length);
        System.arraycopy(block, 8, output, i * 8, 8);
      }
      ++round;
    }
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] icv;
    int wrappedLength = wrappedKey.length;
    if (wrappedLength == 0) {
      throw new InvalidKeyException(strings[5]);
    }
    if (wrappedLength % 8 != 0) {
      throw new InvalidKeyException(strings[6]);
    }
    byte[] keyBytes = new byte[wrappedLength - 8];
    byte[] block = new byte[AES_BLOCK_SIZE];
    // A 16-byte input is the single-block form that engineWrap and wrapWithLength produce, so one
    // AES decryption recovers the integrity value and 8 key bytes.
    if (wrappedLength == AES_BLOCK_SIZE) {
      try {
        this.aesCipher.decrypt(wrappedKey, 0, wrappedKey.length, block, 0);
      }
      catch (IllegalBlockSizeException e) {
        throw new InvalidKeyException(strings[4]);
      }
      icv = new byte[defaultIv.length];
      System.arraycopy(block, 0, icv, 0, defaultIv.length);
      System.arraycopy(block, defaultIv.length, keyBytes, 0, keyBytes.length);
      if (!Arrays.equals(defaultIv, icv)) {
        keyBytes = this.unwrapWithLength(icv, keyBytes);
      }
    } else {
      // The first 8 bytes of block act as the running register across all steps. Each step
      // reverses a wrapping step: rounds run from 5 down to 0 and blocks from last to first, and
      // the counter is XORed in before decrypting.
      System.arraycopy(wrappedKey, 0, block, 0, defaultIv.length);
      System.arraycopy(wrappedKey, defaultIv.length, keyBytes, 0, keyBytes.length);
      int blockCount = keyBytes.length / 8;
      int round = 5;
      while (round >= 0) {
        for (int i = blockCount; i > 0; --i) {
          int counter = i + round * blockCount;
          System.arraycopy(keyBytes, 8 * (i - 1), block, defaultIv.length, 8);
          int shift = 1;
          while (counter != 0) {
            int pos = defaultIv.length - shift;
            block[pos] = (byte)(block[pos] ^ (byte)counter);
            counter >>>= 8;
            ++shift;
          }
          try {
            this.aesCipher.decrypt(block, 0, block.length, block, 0);
          }
          catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(strings[4]);
          }
          System.arraycopy(block, defaultIv.length, keyBytes, 8 * (i - 1), 8);
        }
        --round;
      }
      // After the last reverse step, the register holds the recovered integrity value; if it is
      // not the default one, it must be the length-carrying form.
      icv = new byte[defaultIv.length];
      System.arraycopy(block, 0, icv, 0, defaultIv.length);
      if (!Arrays.equals(defaultIv, icv)) {
        keyBytes = this.unwrapWithLength(icv, keyBytes);
      }
    }
    return ConstructKeys.makeKey(keyBytes, wrappedKeyAlgorithm, wrappedKeyType);
  }

  // Checks the length-carrying ICV and its zero padding, and strips the padding.
  private byte[] unwrapWithLength(byte[] icv, byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException {
    for (int i = 0; i < altIcvPrefix.length; ++i) {
      if (altIcvPrefix[i] == icv[i]) continue;
      throw new InvalidKeyException(strings[3]);
    }
    byte[] lengthBytes = new byte[4];
    System.arraycopy(icv, altIcvPrefix.length, lengthBytes, 0, lengthBytes.length);
    int keyLength = AESWrapCipher.bytesToLength(lengthBytes);
    // The stated length must fall within the last 8-byte block: with 24 recovered bytes it must be
    // 17 to 24, so 20 passes and 16 is rejected.
    if (keyLength > keyBytes.length || keyLength <= keyBytes.length - 8) {
      throw new InvalidKeyException(strings[1]);
    }
    int i = keyLength;
    // Every padding byte after the stated length must be zero, otherwise the key is rejected.
    while (i < keyBytes.length) {
      if (keyBytes[i] != 0) {
        throw new InvalidKeyException(strings[2]);
      }
      ++i;
    }
    byte[] result = new byte[keyLength];
    System.arraycopy(keyBytes, 0, result, 0, result.length);
    return result;
  }

  /**
   * Big-endian encoding: 20 becomes {0, 0, 0, 20}.
   */
  static byte[] lengthToBytes(int length) {
    byte[] bytes = new byte[4];
    int i = 0;
    while (i < 4) {
      bytes[i] = (byte)(length >>> (3 - i) * 8 & 255);
      ++i;
    }
    return bytes;
  }

  static final int bytesToLength(byte[] bytes) {
    // Inverse of lengthToBytes: {0, 0, 1, 4} gives 260; the lower bytes are masked so that a byte
    // value of 128 or more is not sign-extended.
    return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
  }

  private static String decode(String value) {
    // Each character is XORed with one of five keys, chosen by its position modulo 5, and the
    // result is interned.
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
         key = 81;
         break;
      case 1:
         key = 20;
         break;
      case 2:
         key = 88;
         break;
      case 3:
         key = 93;
         break;
      default:
         key = 95;
         break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    // Fills the 16 message strings that the exceptions and the mode and padding checks index into.
    String[] table = new String[16];
    for (int i = 0; i < table.length; i++) {
      table[i] = decode("");
    }
    strings = table;
    defaultIv = new byte[]{(byte)-90, (byte)-90, (byte)-90, (byte)-90, (byte)-90, (byte)-90, (byte)-90, (byte)-90};
    altIcvPrefix = new byte[]{};
  }
}
