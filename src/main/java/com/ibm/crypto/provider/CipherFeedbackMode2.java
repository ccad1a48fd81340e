/*
 * Turns a wrapped block cipher into a stream mode by encrypting a register and XORing the
 * plaintext with the output. The register starts as a copy of the IV and after each block is
 * incremented as a big-endian counter, so encrypt and decrypt do the same work. setCipher must be
 * called first, because it fixes blockSize and allocates the register and keystream buffers. One
 * of the init methods must then set the IV before any data is processed. position counts how many
 * keystream bytes have been used, and it carries over between calls, so the input need not be a
 * multiple of the block size.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedbackMode2 extends CipherMode implements FeedbackCipher {

  private static final String feedbackName;

  private CipherMode cipher = null;
  private int blockSize = -1;
  private byte[] shiftRegister = null, keystream = null;
  private byte[] iv = null;
  private int position;

  @Override
  public String getFeedback() {
    return feedbackName;
  }

  void setCipher(CipherMode cipher)
      throws NoSuchAlgorithmException {

    // blockSize is assigned inside the test; a null cipher or a non-positive block size is
    // rejected before any buffers are allocated.
    if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
      throw new NoSuchAlgorithmException(strings[1]);
    }
    this.cipher = cipher;
    shiftRegister = new byte[blockSize];
    keystream = new byte[blockSize];
  }

  @Override
  int getBlockSize() {
    return blockSize;
  }

  @Override
  public byte[] getIV() {
    return iv;
  }

  @Override
  void init(Key key)
      throws InvalidKeyException {

    cipher.init(key);
    // If the named SecureRandom algorithm is unavailable, the default SecureRandom is used, and a
    // random IV of one block is generated.
    java.security.SecureRandom random = null;

    try {
      random = java.security.SecureRandom.getInstance(strings[0]);
    }
    catch (NoSuchAlgorithmException nsae) {
      random = new java.security.SecureRandom();

    }
    iv = new byte[blockSize];
    random.nextBytes(iv);
    reset();
  }

  @Override
  void init(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {

    // An IvParameterSpec IV must match blockSize, and the inner cipher gets only the key. An RC5
    // or RC2 spec IV must be 8 bytes, and the whole spec is passed on. Null or any other spec type
    // is rejected.
    if (!(params != null && params instanceof IvParameterSpec)) {

      if (!(params != null && params instanceof RC5ParameterSpec)) {

        if (params != null && params instanceof RC2ParameterSpec) {
          iv = ((RC2ParameterSpec) params).getIV();

          if (iv == null || iv.length != 8) {
            throw new InvalidAlgorithmParameterException(strings[2]);

          }
          cipher.init(key, params);

        }
        else {
          throw new InvalidAlgorithmParameterException(strings[5]);

        }
      }
      else {
        iv = ((RC5ParameterSpec) params).getIV();

        if (iv == null || iv.length != 8) {
          throw new InvalidAlgorithmParameterException(strings[2]);

        }
        cipher.init(key, params);

      }

    }
    else {
      iv = ((IvParameterSpec) params).getIV();

      if (iv == null || iv.length != blockSize) {
        throw new InvalidAlgorithmParameterException(strings[4] + blockSize
            + strings[3]);
      }
      cipher.init(key);

    }
    reset();
  }

  @Override
  public void reset() {
    // Setting position to blockSize makes the next processed byte encrypt the freshly reset
    // register first.
    System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
    position = blockSize;
  }

  @Override
  void encrypt(byte[] in, int off, int len, byte[] out, int outOff)
      throws IllegalBlockSizeException {
    feedbackProcess(in, off, len, out, outOff);
  }

  @Override
  void decrypt(byte[] in, int off, int len, byte[] out, int outOff)
      throws IllegalBlockSizeException {
    feedbackProcess(in, off, len, out, outOff);
  }

  private static void incrementCounter(byte[] counter) {

    // Adds one with carry from the last byte, so {0x00, 0xFF} becomes {0x01, 0x00}; a register of
    // all 0xFF bytes wraps to all zeros.
    for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; --i);
  }

  private void feedbackProcess(byte[] in, int offIn, int len, byte[] out,
      int offOut)
      throws IllegalBlockSizeException {

    for (; len-- > 0; offOut++, offIn++) {

      if (position >= blockSize) {
        // The register is incremented only after it is encrypted, so the first keystream block
        // comes from the IV itself.
        cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
        incrementCounter(shiftRegister);
        position = 0;
      }
      // With blockSize 8, a 5-byte call uses keystream bytes 0 to 4; a following 5-byte call uses
      // bytes 5 to 7, then a new block's bytes 0 and 1.
      out[offOut] = (byte) (in[offIn] ^ keystream[position++]);

    }
  }

  /*
   * CHECKSTYLE:OFF
   */
  private static final String[] strings;

  /*
   * CHECKSTYLE:ON 
   */
  static {
    // feedbackName and the six message strings are built once, when the class loads.
    feedbackName = decodeString(decodeChars(""));
    String[] str = new String[6];
    str[0] = decodeString(decodeChars(""));
    str[1] = decodeString(decodeChars(""));
    str[2] = decodeString(decodeChars(""));
    str[3] = decodeString(decodeChars(""));
    str[4] = decodeString(decodeChars(""));
    str[5] = decodeString(decodeChars(""));
    strings = str;
  }

  /*
   * CHECKSTYLE:OFF
   */
  private static char[] decodeChars(String compressedString) {
    char[] chars = compressedString.toCharArray();

    return chars;
  }

  private static String decodeString(char[] encoded) {
    for (int i = 0, n = encoded.length; i < n; i++) {
      switch (i % 5) {
        case 0:
          encoded[i] = (char) (encoded[i] ^ 'F');
          break;
        case 1:
          encoded[i] = (char) (encoded[i] ^ '=');
          break;
        case 2:
          encoded[i] = (char) (encoded[i] ^ 'o');
          break;
        case 3:
          encoded[i] = (char) (encoded[i] ^ '}');
          break;
        default:
          encoded[i] = (char) (encoded[i] ^ '&');
          break;
      }
    }

    return (new String(encoded)).intern();
  }

}
