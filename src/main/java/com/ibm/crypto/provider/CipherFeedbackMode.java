/*
 * Implements cipher feedback (CFB) mode over another CipherMode, turning it into a stream cipher
 * that works in segments of segmentSize bytes. setCipher must run first: it fixes the block size
 * and allocates the shift register and keystream buffer that every later call reads. An init
 * overload then sets the IV, either random or from a parameter spec, and copies it into the
 * register. After that, each segment is XORed with the block cipher's forward encryption of the
 * register, and the ciphertext bytes are shifted back into the register. reset() restores the
 * register from the saved IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedbackMode extends CipherMode
  implements FeedbackCipher
{
  /**
   * Name returned by getFeedback, filled by the static initializer.
   */
  private static final String feedbackName;
  /**
   * Holds the forward-cipher output of the register for the current segment; only its first
   * segmentSize bytes are used when segments are shorter than a block.
   */
  private byte[] keystream;
  /**
   * Feedback shift register of blockSize bytes; it starts as a copy of the IV and is updated with
   * ciphertext after each segment.
   */
  private byte[] register = null;

  private CipherMode blockCipher;

  private byte[] iv = null;

  /**
   * Stays -1 until setCipher reads the underlying cipher's block size.
   */
  private int blockSize = -1;
  /**
   * Segment length in bytes, not bits; getSegmentBits converts it.
   */
  private int segmentSize;
  private static final String[] strings;

  CipherFeedbackMode()
  {
    this.segmentSize = 8;
  }

  /**
   * The segment size here is only a request: setCipher lowers it to the block size if it is
   * larger.
   */
  CipherFeedbackMode(int segmentSize)
  {
    this.segmentSize = segmentSize;
  }

  @Override
  public String getFeedback()
  {
    return feedbackName;
  }

  @Override
  public byte[] getIV()
  {
    return this.iv;
  }

  void setCipher(CipherMode cipher)
    throws NoSuchAlgorithmException
  {
    // The assignment inside the test stores the block size before checking it, so a null cipher or
    // a non-positive block size is rejected before any buffer is allocated.
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0)) {
      throw new NoSuchAlgorithmException(strings[0]);
    }
    this.blockCipher = cipher;
    this.keystream = new byte[this.blockSize];
    this.register = new byte[this.blockSize];
    // For example, a requested 16-byte segment on an 8-byte block cipher becomes 8, giving tail 0
    // in encrypt and decrypt.
    if (this.segmentSize > this.blockSize)
      this.segmentSize = this.blockSize;
  }

  @Override
  int getBlockSize()
  {
    return this.blockSize;
  }

  /**
   * For example, the default 8-byte segment reports 64 bits.
   */
  int getSegmentBits() {
    return this.segmentSize * 8;
  }

  @Override
  void init(Key key)
    throws InvalidKeyException
  {
    this.blockCipher.init(key);

    SecureRandom random = null;
    // The named SecureRandom algorithm is tried first; if it is unavailable, the default
    // SecureRandom is used instead.
    try {
      random = SecureRandom.getInstance(strings[1]);
    }
    catch (NoSuchAlgorithmException noSuchAlgorithm) {
      random = new SecureRandom();
    }

    // A new IV array is made on every keyed init, and getIV hands out this same array rather than
    // a copy.
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);

    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
  }

  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((params != null) && ((params instanceof IvParameterSpec)))
    {
      this.iv = ((IvParameterSpec) params).getIV();
      // A plain IV must be 8 or 16 bytes and must also match the underlying block size exactly.
      if ((this.iv == null) || ((this.iv.length != 8) && (this.iv.length != 16)) || 
        (this.iv.length != this.blockSize))
      {
        throw new InvalidAlgorithmParameterException(strings[5] + this.blockSize + strings[4]);
      }
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.blockCipher.init(key);
    }
    else if ((params != null) && ((params instanceof RC5ParameterSpec)))
    {
      this.iv = ((RC5ParameterSpec) params).getIV();
      if (this.iv == null || this.iv.length != 8) {
        throw new InvalidAlgorithmParameterException(strings[3]);
      }
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      // RC5 and RC2 specs carry cipher-specific settings, so the whole spec is passed on to the
      // block cipher, not just the key.
      this.blockCipher.init(key, params);
    }
    else if ((params != null) && ((params instanceof RC2ParameterSpec)))
    {
      this.iv = ((RC2ParameterSpec) params).getIV();
      if (this.iv == null || this.iv.length != 8)
        throw new InvalidAlgorithmParameterException(strings[3]);
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.blockCipher.init(key, params);
    }
    else
    {
      throw new InvalidAlgorithmParameterException(strings[2]);
    }
  }

  @Override
  public void reset()
  {
    // Needs a prior init, since iv is null until then.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
  }

  @Override
  void encrypt(byte[] clearIn, int offset, int length, byte[] cipherOut, int outOffset)
    throws IllegalBlockSizeException
  {
    // For example, blockSize 16, segmentSize 8 and length 20 give tail 8, blocks 2 and extra 4:
    // two full segments and then one 4-byte partial segment.
    int tail = this.blockSize - this.segmentSize;
    int blocks = length / this.segmentSize;
    int extra = length % this.segmentSize;
    // When the segment equals the block, the whole register is replaced by the ciphertext block,
    // so no shift is needed.
    if (tail == 0) {
      while (blocks > 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < this.blockSize; ++i)
          this.register[i] = (cipherOut[(i + outOffset)] = (byte)(this.keystream[i] ^ clearIn[(i + offset)]));
        offset += this.segmentSize;
        outOffset += this.segmentSize;
        --blocks;
      }
      // A trailing partial segment still uses a fresh keystream block but only overwrites the
      // first extra register bytes.
      if (extra > 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < extra; ++i)
          this.register[i] = (cipherOut[(i + outOffset)] = (byte)(this.keystream[i] ^ clearIn[(i + offset)]));
      }
    }
    else {
      while (blocks > 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        // Shifts the register left by one segment, dropping the oldest bytes and freeing the last
        // segmentSize positions for the new ciphertext.
        System.arraycopy(this.register, this.segmentSize, this.register, 0, tail);

        for (int j = 0; j < this.segmentSize; ++j) {
          cipherOut[(j + outOffset)] = (byte)(this.keystream[j] ^ clearIn[(j + offset)]);
          // The new ciphertext segment goes into the freed tail of the register; this is what
          // chains each segment to the next.
          this.register[(j + tail)] = cipherOut[(j + outOffset)];
        }
        offset += this.segmentSize;
        outOffset += this.segmentSize;
        --blocks;
      }
      if (extra != 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.segmentSize, this.register, 0, tail);

        for (int i = 0; i < extra; ++i) {
          cipherOut[(i + outOffset)] = (byte)(this.keystream[i] ^ clearIn[(i + offset)]);
          this.register[(i + tail)] = cipherOut[(i + outOffset)];
        }
      }
    }
  }

  /**
   * Mirrors encrypt, but the register is fed from the incoming ciphertext, so both sides keep
   * identical register contents.
   */
  @Override
  void decrypt(byte[] cipherIn, int offset, int length, byte[] clearOut, int outOffset)
    throws IllegalBlockSizeException
  {
    int tail = this.blockSize - this.segmentSize;
    int blocks = length / this.segmentSize;
    int extra = length % this.segmentSize;
    if (tail == 0) {
      while (blocks > 0) {
        // CFB uses the block cipher's forward direction for decryption too; only the XOR input and
        // the feedback source differ from encrypt.
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < this.blockSize; ++i) {
          this.register[i] = cipherIn[(i + offset)];
          clearOut[(i + outOffset)] = (byte)(cipherIn[(i + offset)] ^ this.keystream[i]);
        }
        outOffset += this.segmentSize;
        offset += this.segmentSize;
        --blocks;
      }
      if (extra > 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < extra; ++i) {
          this.register[i] = cipherIn[(i + offset)];
          clearOut[(i + outOffset)] = (byte)(cipherIn[(i + offset)] ^ this.keystream[i]);
        }
      }
    }
    else {
      while (blocks > 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.segmentSize, this.register, 0, tail);

        for (int j = 0; j < this.segmentSize; ++j) {
          this.register[(j + tail)] = cipherIn[(j + offset)];
          clearOut[(j + outOffset)] = (byte)(cipherIn[(j + offset)] ^ this.keystream[j]);
        }
        outOffset += this.segmentSize;
        offset += this.segmentSize;
        --blocks;
      }
      if (extra != 0) {
        this.blockCipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.segmentSize, this.register, 0, tail);

        for (int i = 0; i < extra; ++i) {
          this.register[(i + tail)] = cipherIn[(i + offset)];
          clearOut[(i + outOffset)] = (byte)(cipherIn[(i + offset)] ^ this.keystream[i]);
        }
      }
    }
  }

  /**
   * Reverses a per-character XOR whose key cycles through five fixed values by character position,
   * and returns the interned result.
   */
  private static String decodeString(String encoded)
  {
    char[] modKey = encoded.toCharArray();
    int length = modKey.length;
    for (int i = 0; i < length; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 111;
          break;
        case 2:
          key = 12;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 124;
          break;
      }
      modKey[i] = (char)(modKey[i] ^ key);
    }
    return new String(modKey).intern();
  }

  static {
    // Decodes the feedback name and the messages used for the algorithm lookup and the exceptions
    // once, at class load.
    feedbackName = decodeString("");
    String[] decoded = new String[6];
    decoded[0] = decodeString("");
    decoded[1] = decodeString("");
    decoded[2] = decodeString("");
    decoded[3] = decodeString("");
    decoded[4] = decodeString("");
    decoded[5] = decodeString("");
    strings = decoded;
  }
}
