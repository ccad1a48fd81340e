/*
 * Wraps block chaining around an inner single-block CipherMode: each plaintext block is XORed with
 * the previous ciphertext block, starting from the IV, and decryption reverses this. setCipher
 * must run first, since it fixes the block size and allocates the chain and scratch buffers that
 * every later call relies on. Besides a random IV or an IvParameterSpec, init accepts
 * RC5ParameterSpec and RC2ParameterSpec and forwards them whole to the inner cipher. reset returns
 * the chain to the stored IV, and inner ciphers that are CipherState instances get whole runs
 * through processChained.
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

class IvCipherMode
  extends CipherMode implements FeedbackCipher {
  private byte[] iv = null;
  
  /**
   * Previous ciphertext block, or the IV before the first block; blockSize bytes long once
   * setCipher has run.
   */
  protected byte[] chain;
  
  /**
   * Scratch block for the XORed plaintext when encrypting and the raw inner output when
   * decrypting.
   */
  private byte[] block;
  
  protected CipherMode cipher;
  
  /**
   * Stays -1 until setCipher accepts a cipher with a positive block size.
   */
  protected int blockSize = -1;
  
  private static final String feedbackName;
  
  private static final String[] encodedStrings;
  
  @Override
  public String getFeedback() {
    return feedbackName;
  }
  
  void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
    // The block size is recorded before the check, but the buffers are only allocated for a
    // positive size; a null cipher or any other size raises NoSuchAlgorithmException.
    if (cipher != null && (this.blockSize = cipher.getBlockSize()) > 0) {
      this.cipher = cipher;
      this.block = new byte[this.blockSize];
      this.chain = new byte[this.blockSize];
    } else {
      throw new NoSuchAlgorithmException(encodedStrings[5]);
    } 
  }
  
  @Override
  int getBlockSize() {
    return this.blockSize;
  }
  
  @Override
  public byte[] getIV() {
    return this.iv;
  }
  
  @Override
  void init(Key key) throws InvalidKeyException {
    // The key goes to the inner cipher first, so a bad key fails before a new IV replaces the old
    // one.
    this.cipher.init(key);
    java.security.SecureRandom secureRandom = null;
    try {
      // The random source is named by slot 0 of the table, with the default SecureRandom as
      // fallback.
      secureRandom = java.security.SecureRandom.getInstance(encodedStrings[0]);
    } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
      secureRandom = new java.security.SecureRandom();
    } 
    // No IV was supplied, so a random one is generated
    this.iv = new byte[this.blockSize];
    secureRandom.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
  }
  
  @Override
  void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // An IvParameterSpec IV must be 8 or 16 bytes and also equal to blockSize, and both failures
    // share one message built around the block size. For a 16-byte block the message holds 16
    // between slots 4 and 3.
    if (spec != null && spec instanceof IvParameterSpec) {
      this.iv = ((IvParameterSpec)spec).getIV();
      if (this.iv != null && (this.iv.length == 8 || this.iv.length == 16)) {
        if (this.iv.length != this.blockSize) {
          throw new InvalidAlgorithmParameterException(encodedStrings[4] + this.blockSize + encodedStrings[3]);
        }
        System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
        // Here the inner cipher receives only the key, and only after the IV is accepted, so a
        // length error leaves the inner key unchanged.
        this.cipher.init(key);
      } else {
        throw new InvalidAlgorithmParameterException(encodedStrings[4] + this.blockSize + encodedStrings[3]);
      } 
    } else if (spec != null && spec instanceof RC5ParameterSpec) {
      // RC5 and RC2 specs must carry an 8-byte IV, and the whole spec is passed to the inner
      // cipher so it can read its own parameters.
      this.iv = ((RC5ParameterSpec)spec).getIV();
      if (this.iv == null || this.iv.length != 8)
        throw new InvalidAlgorithmParameterException(encodedStrings[2]); 
      System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
      this.cipher.init(key, spec);
    } else if (spec != null && spec instanceof RC2ParameterSpec) {
      this.iv = ((RC2ParameterSpec)spec).getIV();
      if (this.iv == null || this.iv.length != 8)
        throw new InvalidAlgorithmParameterException(encodedStrings[2]); 
      System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
      this.cipher.init(key, spec);
    } else {
      // A null spec or any other spec type is rejected.
      throw new InvalidAlgorithmParameterException(encodedStrings[1]);
    } 
  }
  
  @Override
  public void reset() {
    // Only works after an init has stored an IV.
    System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
  }
  
  @Override
  void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // inputLength should be a multiple of blockSize, since every pass consumes a full block.
    int end = inputOffset + inputLength;
    if (!(this.cipher instanceof CipherState)) {
      while (inputOffset < end) {
        // Building the XORed block in the scratch buffer before the inner cipher writes output
        // allows input and output to be the same region.
        for (int i = 0; i < this.blockSize; i++)
          this.block[i] = (byte)(input[i + inputOffset] ^ this.chain[i]); 
        this.cipher.encrypt(this.block, 0, this.blockSize, output, outputOffset);
        // The block just produced becomes the chain for the next one.
        System.arraycopy(output, outputOffset, this.chain, 0, this.blockSize);
        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      } 
    } else {
      ((CipherState)this.cipher).processChained(true, input, inputOffset, inputLength, output, outputOffset, this.chain);
    } 
  }
  
  @Override
  void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // For a shared array with inputOffset 8, outputOffset 4 and blockSize 8, writing output bytes
    // 4 to 11 clobbers ciphertext bytes 8 to 11 before they are saved as the chain, so a full
    // snapshot is read instead.
    byte[] inputCopy = null;
    int end = inputOffset + inputLength;
    // When decrypting in place, keep the ciphertext so the chaining value is not overwritten
    if (input == output && inputOffset >= outputOffset && inputOffset - outputOffset < this.blockSize)
      inputCopy = input.clone(); 
    if (!(this.cipher instanceof CipherState)) {
      while (inputOffset < end) {
        this.cipher.decrypt(input, inputOffset, this.blockSize, this.block, 0);
        for (int i = 0; i < this.blockSize; i++)
          output[i + outputOffset] = (byte)(this.block[i] ^ this.chain[i]); 
        // The chain is updated only after the output block is written, using the original
        // ciphertext either from input or from the snapshot.
        if (inputCopy == null) {
          System.arraycopy(input, inputOffset, this.chain, 0, this.blockSize);
        } else {
          System.arraycopy(inputCopy, inputOffset, this.chain, 0, this.blockSize);
        } 
        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      } 
    } else {
      ((CipherState)this.cipher).processChained(false, input, inputOffset, inputLength, output, outputOffset, this.chain);
    } 
  }
  
  static  {
    String[] decoded = new String[6];
    // Seven passes run: state 5 stores the feedback name first, state -1 fills slot 0, and states
    // 0 through 4 fill slots 1 through 5, state 4 leaving the loop.
    int state = 5;
    String encoded = "";
    String[] target = decoded;
    int index = 0;
    String feedback = null;
    while (true) {
      char[] chars = encoded.toCharArray();
      int pos = 0;
      int length = chars.length;
      while (length > pos) {
        char c = chars[pos];
        switch (pos % 5) {
          case 0:
            c = (char)(c ^ 0x13);
            break;
          case 1:
            c = (char)(c ^ 0x69);
            break;
          case 2:
            c = (char)(c ^ 0x22);
            break;
          case 3:
            c = (char)(c ^ 0x5A);
            break;
          default:
            c = (char)(c ^ 0x52);
            break;
        } 
        chars[pos++] = c;
      } 
      String value = (new String(chars)).intern();
      switch (state) {
        case 0:
          target[index] = value;
          state = 1;
          target = decoded;
          encoded = "";
          index = 2;
          continue;
        case 1:
          target[index] = value;
          state = 2;
          target = decoded;
          encoded = "";
          index = 3;
          continue;
        case 2:
          target[index] = value;
          state = 3;
          target = decoded;
          encoded = "";
          index = 4;
          continue;
        case 3:
          target[index] = value;
          state = 4;
          target = decoded;
          encoded = "";
          index = 5;
          continue;
        case 4:
          target[index] = value;
          break;
        case 5:
          feedback = value;
          state = -1;
          encoded = "";
          continue;
        default:
          target[index] = value;
          state = 0;
          target = decoded;
          encoded = "";
          index = 1;
          continue;
      } 
      break;
    } 
    feedbackName = feedback;
    encodedStrings = decoded;
  }
}
