/*
 * Backs a SecretKeyFactory for password-based keys, with the algorithm name fixed per instance by
 * the subclass constructor. engineGenerateSecret wraps an accepted spec in a PBEKey, and
 * engineGetKeySpec turns an accepted key's encoded bytes back into a PBEKeySpec.
 * engineTranslateKey combines the two: it round-trips other keys through a spec. Accepted key
 * algorithms are the upper-cased names in the static algorithms set, so membership tests ignore
 * case.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PBEKeyFactory extends SecretKeyFactorySpi {

	private String algorithm;
	/**
	 * Filled once at class load with upper-cased names, so every lookup must upper-case the key's
	 * algorithm as well.
	 */
	private static HashSet<String> algorithms;
	/**
	 * Error messages and a class name, decoded once in the static block below.
	 */
	private static final String[] strings;
	
	static {
		String[] tmp = new String[7];
		tmp[0] = decodeString(toXorChars(""));
		tmp[1] = decodeString(toXorChars(""));
		tmp[2] = decodeString(toXorChars(""));
		tmp[3] = decodeString(toXorChars(""));
		tmp[4] = decodeString(toXorChars(""));
		tmp[5] = decodeString(toXorChars(""));
		tmp[6] = decodeString(toXorChars(""));
		strings = tmp;
	}
		
	static {
		algorithms = new HashSet<String>(16);
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
		algorithms.add(decodeString(toXorChars("")).toUpperCase());
	}
	
   public PBEKeyFactory(String algorithm) {
      // Construction fails with SecurityException unless IBMJCE reports this class as verified, so
      // no factory instance exists otherwise.
      if (!IBMJCE.isVerified(getClass()))
         throw new SecurityException(strings[5]);
      this.algorithm = algorithm;
   }

   @Override
   protected SecretKey engineGenerateSecret(KeySpec keySpec)
		      throws InvalidKeySpecException {

      // Only three spec types are accepted, and a null spec fails the same way as an unsupported
      // one.
      if (keySpec == null ||
         !((keySpec instanceof PBEKeySpec) ||
            (keySpec instanceof PKCS5KeySpec) ||
            (keySpec instanceof SecretKeySpec))) {

         throw new InvalidKeySpecException(strings[2]);
      }
      return new PBEKey(keySpec, this.algorithm);
   }

   @Override
   protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
                     throws InvalidKeySpecException {

      try {
         if (key == null ||
            !(key instanceof SecretKey) ||
            !algorithms.contains(key.getAlgorithm().toUpperCase()) ||
            !key.getFormat().equalsIgnoreCase(strings[3])) {

            throw new InvalidKeySpecException(strings[4]);
         }

         // The spec class is resolved by name at run time; if it cannot be loaded, the
         // ClassNotFoundException is rethrown as InvalidKeySpecException below.
         Class pbeSpec = Class.forName(strings[0]);

         // isAssignableFrom accepts a requested class that is the named class or a subclass of it.
         if (keySpec == null || !pbeSpec.isAssignableFrom(keySpec)) {
            throw new InvalidKeySpecException(strings[2]);
         }

         byte[] rawdata = key.getEncoded();
         char password[] = new char[rawdata.length];
         for (int i = 0; i < password.length; i++)
             password[i] = (char)(rawdata[i] & 0x7F);
         PBEKeySpec spec = new PBEKeySpec(password);
         // PBEKeySpec keeps its own copy of the password, so both temporary arrays can be wiped
         // before the spec is returned.
         Arrays.fill(password, ' ');
         Arrays.fill(rawdata, (byte)0);
         return spec;

      } catch (ClassNotFoundException e) {
         throw new InvalidKeySpecException(strings[1] + e.getMessage());
      }
   }

   @Override
   protected SecretKey engineTranslateKey(SecretKey key)
                     throws InvalidKeyException {

      try {
         if (key == null ||
            !algorithms.contains(key.getAlgorithm().toUpperCase()) ||
            !key.getFormat().equalsIgnoreCase(strings[3])) {
            throw new InvalidKeyException(strings[4]);
         }
         // A key that is already this provider's PBEKey type is returned unchanged.
         if (key instanceof PBEKey) {
            return key;
         }
         // Other keys are rebuilt by extracting a PBEKeySpec and generating a new PBEKey from it;
         // a spec failure surfaces as InvalidKeyException.
         return engineGenerateSecret(
                        (PBEKeySpec) engineGetKeySpec(key, PBEKeySpec.class));
      } catch (InvalidKeySpecException e) {
         throw new InvalidKeyException(strings[6] + e.getMessage());
      }
   }
   
// first step of the string decoding: single characters get an extra XOR
private static char[] toXorChars(String str) {
	char[] chars = str.toCharArray();
	// When the array has fewer than two characters, its first character is XORed with 0x10 before
	// decodeString applies its masks.
	if (chars.length < 2) chars[0] ^= 0x10;
	return chars;
}

// XORs the characters with a repeating five-value key
private static String decodeString(char[] chars) {
	// Each character is XORed in place with one of five masks picked by its index modulo 5, and
	// the resulting string is interned.
	for (int i = 0, len = chars.length; i < len; i++) {
		int mask;
		switch (i % 5) {
			case 0: mask = 50; break;
			case 1: mask = 46; break;
			case 2: mask = 111; break;
			case 3: mask = 86; break;
			default: mask = 16; break;
		}
		chars[i] ^= mask;
	}
	return new String(chars).intern();
}
}
