/*
 * Derives key or IV bytes from a password, salt and iteration count by repeated hashing. deriveKey
 * checks its arguments and maps the digest name to a hash length and a 64-byte block length. It
 * then builds an input buffer from the salt and the UTF-16 password, each stretched to whole
 * blocks, and produces one hash-sized piece of output per round. Between rounds every block of
 * that buffer is raised by the last digest plus one, so each round hashes different data.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

class Pkcs12KeyDerivation {
  
  /**
   * Provider name passed to MessageDigest.getInstance, set by the static initializer.
   */
  static final String providerName;
  
  static final byte ID_KEY = 1;
  
  static final byte ID_IV = 2;
  
  private static final String[] encodedStrings;
  
  protected static byte[] deriveKey(byte id, String algorithm, char[] password, byte[] salt, int iterations, int keyLength) throws NoSuchAlgorithmException {
    int passwordLength = 0;
    MessageDigest messageDigest = null;
    int hashLength = 0;
    int blockLength = 0;
    byte[] diversifier = null;
    byte[] input = null;
    BigInteger increment = null;
    byte[] chunk = null;
    int saltLength = 0;
    // id becomes the byte repeated across the diversifier block; values other than 1, 2 and 3 are
    // refused.
    if (id != 1 && id != 2 && id != 3)
      throw new IllegalArgumentException(encodedStrings[9] + id + encodedStrings[11]); 
    if (algorithm == null || algorithm.length() == 0)
      throw new IllegalArgumentException(encodedStrings[4]); 
    if (iterations <= 0)
      throw new IllegalArgumentException(encodedStrings[8]); 
    if (keyLength <= 0)
      throw new IllegalArgumentException(encodedStrings[7]); 
    // Names held in slots 3, 1 and 2 map to 20-byte digests and those in slots 6 and 5 to 16-byte
    // digests, both with 64-byte blocks; any other name fails before a digest is requested.
    if (algorithm.equalsIgnoreCase(encodedStrings[3]) || algorithm
      .equalsIgnoreCase(encodedStrings[1]) || algorithm
      .equalsIgnoreCase(encodedStrings[2])) {
      hashLength = 20;
      blockLength = 64;
    } else {
      if (algorithm.equalsIgnoreCase(encodedStrings[6]) || algorithm
        .equalsIgnoreCase(encodedStrings[5])) {
        hashLength = 16;
        blockLength = 64;
      } else {
        throw new IllegalArgumentException(encodedStrings[0] + algorithm + encodedStrings[12]);
      } 
    } 
    byte[] passwordBytes = toUnicodeBytes(password);
    try {
      // An unknown provider becomes a RuntimeException, while an unknown algorithm propagates as
      // NoSuchAlgorithmException.
      messageDigest = MessageDigest.getInstance(algorithm, providerName);
    } catch (NoSuchProviderException noSuchProviderException) {
      throw new RuntimeException(encodedStrings[10]);
    } 
    // The number of rounds is keyLength divided by hashLength, rounded up: 24 bytes with a 20-byte
    // hash gives 40 / 20, so two rounds.
    int blockCount = roundUp(keyLength, hashLength) / hashLength;
    diversifier = new byte[blockLength];
    // Salt and password are each stretched by repetition to a multiple of 64 bytes: a 10-byte salt
    // fills 64, and an empty one contributes nothing. A null salt throws NullPointerException
    // here.
    saltLength = roundUp(salt.length, blockLength);
    passwordLength = roundUp(passwordBytes.length, blockLength);
    input = new byte[saltLength + passwordLength];
    byte[] result = new byte[keyLength];
    Arrays.fill(diversifier, id);
    fillRepeated(salt, input, 0, saltLength);
    fillRepeated(passwordBytes, input, saltLength, passwordLength);
    byte[] hashBlock = new byte[blockLength];
    int difference = 0;
    chunk = new byte[blockLength];
    int round = 0;
    while (true) {
      // Each round hashes the diversifier and then the input buffer, then rehashes the digest
      // iterations minus one more times.
      messageDigest.update(diversifier);
      messageDigest.update(input);
      byte[] digest = messageDigest.digest();
      for (int iteration = 1; iteration < iterations; iteration++)
        digest = messageDigest.digest(digest); 
      // keyLength counts the bytes still missing, so each copy takes the smaller of that and
      // hashLength. With 24 bytes, the first round copies 20 bytes to offset 0 and keyLength drops
      // to 4; the second round copies 4 bytes to offset 20.
      System.arraycopy(digest, 0, result, hashLength * round, Math.min(keyLength, hashLength));
      if (++round == blockCount)
        break; 
      // The digest is repeated to fill a 64-byte block (a 20-byte digest gives three copies and 4
      // bytes), and one is added to make the increment.
      fillRepeated(digest, hashBlock, 0, hashBlock.length);
      increment = (new BigInteger(1, hashBlock)).add(BigInteger.ONE);
      // Add the incremented hash block to every block of the input, keeping only the low-order bytes
      for (int offset = 0; offset < input.length; offset += blockLength) {
        // chunk is replaced by toByteArray results of varying length, so it is brought back to
        // block size before reuse.
        if (chunk.length != blockLength)
          chunk = new byte[blockLength]; 
        System.arraycopy(input, offset, chunk, 0, blockLength);
        // toByteArray can return one byte more than the block when a sign byte or carry appears,
        // or fewer when the sum has leading zero bytes.
        chunk = (new BigInteger(1, chunk)).add(increment).toByteArray();
        difference = chunk.length - blockLength;
        // A positive difference drops the high bytes, so the sum is kept modulo 2 to the power 512
        // for a 64-byte block; a 65-byte result is copied from index 1. A shorter result is
        // right-aligned behind zero bytes.
        if (difference >= 0) {
          System.arraycopy(chunk, difference, input, offset, blockLength);
        } else if (difference < 0) {
          Arrays.fill(input, offset, offset + -difference, (byte)0);
          System.arraycopy(chunk, 0, input, offset + -difference, chunk.length);
        } 
      } 
      keyLength -= hashLength;
    } 
    // Zeroes the encoded password array before the result is returned.
    Arrays.fill(passwordBytes, (byte)0);
    return result;
  }
  
  private static int roundUp(int value, int multiple) {
    // roundUp(30, 20) is 40 and roundUp(40, 20) stays 40; multiple must be positive.
    return (value + (multiple - 1)) / multiple * multiple;
  }
  
  private static void fillRepeated(byte[] source, byte[] dest, int offset, int length) {
    // Writes whole copies of source and then one partial copy until length bytes at offset are
    // filled: a 10-byte source over 64 bytes gives six copies and then 4 bytes. With an empty
    // source no copy is made, so only a length of zero works.
    int copies = 0;
    if (source.length > 0)
      copies = length / source.length; 
    int filled = 0;
    int count = 0;
    while (count < copies) {
      System.arraycopy(source, 0, dest, filled + offset, source.length);
      count++;
      filled += source.length;
    } 
    System.arraycopy(source, 0, dest, filled + offset, length - filled);
  }
  
  // Big-endian UTF-16 encoding followed by a two-byte null terminator
  private static byte[] toUnicodeBytes(char[] chars) {
    // A null or empty array yields zero bytes with no terminator; otherwise n characters take (n +
    // 1) * 2 bytes, so "ab" gives six bytes, the last two zero.
    byte[] bytes = new byte[0];
    if (chars == null)
      return bytes; 
    if (chars.length > 0)
      bytes = new byte[(chars.length + 1) * 2]; 
    int out = 0;
    for (int i = 0; i < chars.length; i++, out += 2) {
      bytes[out] = (byte)(chars[i] >>> 8 & 0xFF);
      bytes[out + 1] = (byte)(chars[i] & 0xFF);
    } 
    return bytes;
  }
  
  static  {
    String[] decoded = new String[13];
    // Fourteen passes run: state 12 stores the provider name, state -1 fills slot 0, and states 0
    // through 11 fill slots 1 through 12, state 11 leaving the loop.
    int state = 12;
    String encoded = "";
    String[] target = decoded;
    int index = 0;
    String name = null;
    while (true) {
      char[] chars = encoded.toCharArray();
      int pos = 0;
      int length = chars.length;
      while (length > pos) {
        char c = chars[pos];
        switch (pos % 5) {
          case 0:
            c = (char)(c ^ 0x74);
            break;
          case 1:
            c = (char)(c ^ 0x6F);
            break;
          case 2:
            c = (char)(c ^ 0x3A);
            break;
          case 3:
            c = (char)(c ^ 0x74);
            break;
          default:
            c = (char)(c ^ 0x12);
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
          state = 5;
          target = decoded;
          encoded = "";
          index = 6;
          continue;
        case 5:
          target[index] = value;
          state = 6;
          target = decoded;
          encoded = "";
          index = 7;
          continue;
        case 6:
          target[index] = value;
          state = 7;
          target = decoded;
          encoded = "";
          index = 8;
          continue;
        case 7:
          target[index] = value;
          state = 8;
          target = decoded;
          encoded = "";
          index = 9;
          continue;
        case 8:
          target[index] = value;
          state = 9;
          target = decoded;
          encoded = "";
          index = 10;
          continue;
        case 9:
          target[index] = value;
          state = 10;
          target = decoded;
          encoded = "";
          index = 11;
          continue;
        case 10:
          target[index] = value;
          state = 11;
          target = decoded;
          encoded = "";
          index = 12;
          continue;
        case 11:
          target[index] = value;
          break;
        case 12:
          name = value;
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
    providerName = name;
    encodedStrings = decoded;
  }
}
