/*
 * Computes and checks RSA signatures with PSS encoding as a JCA SignatureSpi. Message bytes stream
 * into a digest chosen by the current PSSParameterSpec, and signing or verifying finishes that
 * digest. Signing salts and encodes the hash with encodeSignature, using an MGF1 mask from
 * maskGenerationFunction, then applies the private-key RSA operation through RSACore. Verifying
 * applies the public-key operation, passes the result through RSAPadding, left-pads it to
 * encodedLength and checks it with decodeSignature. An init call must come first, because it sets
 * the key, the modulus-derived lengths, the random source and the padding object that later steps
 * share.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature extends SignatureSpi {
   double modulusBits = 0.0D;
   private java.security.interfaces.RSAPublicKey publicKey;
   private java.security.interfaces.RSAPrivateKey privateKey;
   private RSAPadding padding;
   PSSParameterSpec pssSpec;
   private MessageDigest digest;
   protected java.security.SecureRandom random;
   private boolean needsReset;
   private MessageDigest mgfDigest;
   /**
    * encodedLength is emBits rounded up to whole bytes; it sets the size of every encoded message
    * built or checked here.
    */
   private int encodedLength;
   /**
    * emBits is always the modulus bit length minus one. A 2048-bit modulus gives emBits 2047 and
    * encodedLength 256; a 2049-bit modulus gives 2048 and 256.
    */
   private double emBits;
   private static final String[] strings;

   RSAPSSSignature(PSSParameterSpec spec) {
      // Sets a fallback first so pssSpec is non-null while engineSetParameter runs. A spec that is
      // not a PSSParameterSpec, including null, is rejected there and surfaces as a
      // ProviderException.
      this.pssSpec = PSSParameterSpec.DEFAULT;
      
      try {
         this.engineSetParameter(spec);
      } catch (InvalidAlgorithmParameterException e) {
         throw new ProviderException(e);
      }
   }

   public RSAPSSSignature() {
      // Defaults to MGF1ParameterSpec.SHA1 for the mask, a 20-byte salt and trailer field 1; the
      // digest and MGF names come from the string table.
      this(new PSSParameterSpec(strings[15], strings[14], MGF1ParameterSpec.SHA1, 20, 1));
   }

   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey)RSAKeyFactory.toRSAKey(key);
      // Only one key is held at a time, so signing after a verify init has no private key to use.
      this.privateKey = null;
      this.publicKey = rsaKey;
      this.random = JCAUtil.getSecureRandom();
      this.modulusBits = rsaKey.getModulus().bitLength();
      // The same length derivation appears in engineInitSign; the two must stay in step for encode
      // and decode to agree.
      this.emBits = this.modulusBits - 1.0D;
      this.encodedLength = (int)Math.ceil(this.emBits / 8.0D);
      this.initPadding(rsaKey, this.random);
   }

   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      this.random = JCAUtil.getSecureRandom();
      this.engineInitSign(key, this.random);
   }

   protected void engineInitSign(PrivateKey key, java.security.SecureRandom random) throws InvalidKeyException {
      java.security.interfaces.RSAPrivateKey rsaKey = (java.security.interfaces.RSAPrivateKey)RSAKeyFactory.toRSAKey(key);
      this.modulusBits = rsaKey.getModulus().bitLength();
      this.emBits = this.modulusBits - 1.0D;
      this.encodedLength = (int)Math.ceil(this.emBits / 8.0D);
      this.privateKey = rsaKey;
      this.publicKey = null;
      this.random = random;
      this.initPadding(rsaKey, random);
   }

   private void initPadding(RSAKey rsaKey, java.security.SecureRandom random) throws InvalidKeyException {
      int n = RSACore.getByteLength(rsaKey);

      try {
         // PSS padding sized to the key's byte length; a parameter rejection from RSAPadding is
         // reported as a bad key with the same message.
         this.padding = RSAPadding.getInstance(RSAPadding.PAD_PSS, n, random);
      } catch (InvalidAlgorithmParameterException e) {
         throw new InvalidKeyException(e.getMessage());
      }

      // Clears data hashed before the init, so each init starts a fresh message.
      this.resetDigest();
   }

   private void resetDigest() {
      this.digest.reset();
      this.needsReset = true;
   }

   private byte[] finishDigest() {
      // digest() also resets the digest, so the next message after sign or verify starts empty
      // without an explicit reset.
      this.needsReset = true;
      return this.digest.digest();
   }

   protected void engineUpdate(byte b) throws SignatureException {
      this.digest.update(b);
      this.needsReset = false;
   }

   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      this.digest.update(b, off, len);
      this.needsReset = false;
   }

   protected void engineUpdate(ByteBuffer byteBuffer) {
      this.digest.update(byteBuffer);
      this.needsReset = false;
   }

   protected byte[] engineSign() throws SignatureException {
      // The finished hash is the mHash input to the PSS encoding.
      byte[] encoded = this.finishDigest();
      byte[] signature = null;

      try {
         // Any GeneralSecurityException from encoding or the RSA step becomes a
         // SignatureException; the SecurityException for a too-short key is unchecked and passes
         // through unwrapped.
         encoded = this.encodeSignature(encoded);
         signature = RSACore.rsa(encoded, this.privateKey);
         return signature;
      } catch (GeneralSecurityException e) {
         throw new SignatureException(strings[3], e);
      }
   }

   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      // The signature must be exactly the key's byte length as RSACore reports it; otherwise this
      // throws rather than returning false.
      if (sigBytes.length != RSACore.getByteLength(this.publicKey)) {
         throw new SignatureException(strings[13] + sigBytes.length + strings[12] + RSACore.getByteLength(this.publicKey));
      } else {
         // Rounds the modulus bits up to bytes, so a 2048-bit modulus requires a 256-byte
         // signature.
         int sigLength = ((int)this.modulusBits + 7) / 8;
         if (sigBytes.length != sigLength) {
            throw new SignatureException(strings[13] + sigBytes.length + strings[12] + RSACore.getByteLength(this.publicKey));
         }
         // The hash is finished before the RSA step, so the digest is reset even when verification
         // fails.
         byte[] hash = this.finishDigest();
         byte[] decodedSignature = null;

         boolean verified;
         try {
            decodedSignature = RSACore.rsa(sigBytes, this.publicKey);
            byte[] unpadded = this.padding.unpad(decodedSignature);
            // Longer than encodedLength cannot be a valid encoding and counts as a failed check
            // rather than an error.
            if (unpadded.length > this.encodedLength) {
               return false;
            }

            // Restores leading zero bytes, so decodeSignature can index from the end using fixed
            // offsets.
            if (unpadded.length < this.encodedLength) {
               byte[] tmp = new byte[this.encodedLength];
               System.arraycopy(unpadded, 0, tmp, this.encodedLength - unpadded.length, unpadded.length);
               unpadded = tmp;
            }

            verified = this.decodeSignature(unpadded, hash);
         } catch (BadPaddingException e) {
            return false;
         } catch (InvalidKeyException e) {
            return false;
         } catch (InvalidAlgorithmParameterException e) {
            return false;
         } catch (IOException e) {
            throw new SignatureException(strings[11], e);
         }

         return verified;
      }
   }

   /**
    * Builds the encoded message as maskedDB, then H, then one trailer byte. It reuses the message
    * digest, so it must run only after finishDigest, as engineSign does.
    */
   public byte[] encodeSignature(byte[] mHash) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
      // With a 256-byte encoding, a 32-byte hash and a 20-byte salt, 32 + 20 + 2 = 54 fits; a salt
      // over 222 bytes would not.
      if (this.encodedLength < mHash.length + this.pssSpec.getSaltLength() + 2) {
         throw new SecurityException(strings[4]);
      } else {
         byte[] salt = new byte[this.pssSpec.getSaltLength()];
         this.random.nextBytes(salt);
         // mPrime begins with eight zero bytes; new arrays are already zero, so only the hash and
         // salt are copied in.
         byte[] tmp = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
         byte[] mPrime = new byte[tmp.length + mHash.length + salt.length];
         System.arraycopy(mHash, 0, mPrime, tmp.length, mHash.length);
         System.arraycopy(salt, 0, mPrime, tmp.length + mHash.length, salt.length);
         this.digest.reset();
         this.digest.update(mPrime);
         byte[] H = this.digest.digest();
         // With encodedLength 256, a 32-byte H and a 20-byte salt, psLen is 202, and db below is
         // 223 bytes: 202 zeros, a 0x01 byte, then the salt.
         int psLen = this.encodedLength - H.length - salt.length - 2;
         byte[] PS = new byte[psLen];

         int i;
         for(i = 0; i < PS.length; ++i) {
            PS[i] = 0;
         }

         byte[] db = new byte[this.encodedLength - H.length - 1];
         if (PS.length > 0) {
            System.arraycopy(PS, 0, db, 0, PS.length);
         }

         // i equals PS.length after the zero loop, so this places the 0x01 separator right after
         // the padding string.
         db[i++] = 1;
         System.arraycopy(salt, 0, db, PS.length + 1, salt.length);
         tmp = new byte[psLen + 1 + salt.length];
         // The mask length is psLen + 1 + saltLen, which equals db.length, so every db byte is
         // masked.
         byte[] dbMask = this.maskGenerationFunction(H, tmp.length);
         byte[] maskedDB = new byte[db.length];
         i = 0;
         int maskLength = dbMask.length;

         for(int pos = 0; pos < maskLength; ++pos) {
            byte mb = dbMask[pos];
            maskedDB[i] = (byte)(mb ^ db[i++]);
         }

         int keyBitLength = 8 * this.encodedLength;
         // Clears the top bits of the first byte that lie beyond emBits; for a 2048-bit modulus
         // unusedBits is 1 and the mask is 0x7f.
         int unusedBits = keyBitLength - (int)this.emBits;
         if (unusedBits > 0) {
            maskedDB[0] &= (byte)(255 >>> unusedBits);
         }

         byte[] em = new byte[this.encodedLength];
         System.arraycopy(maskedDB, 0, em, 0, maskedDB.length);
         System.arraycopy(H, 0, em, maskedDB.length, H.length);
         // -68 is the byte 0xbc, the PSS trailer that decodeSignature checks for.
         em[maskedDB.length + H.length] = -68;
         return em;
      }
   }

   /**
    * Undoes encodeSignature on a left-padded encoded message and returns whether the recomputed
    * hash matches H. Format errors throw SignatureException, and a too-short key throws
    * SecurityException.
    */
   public boolean decodeSignature(byte[] decodedSignature, byte[] mHash) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
      if (this.encodedLength < mHash.length + 2 + this.pssSpec.getSaltLength()) {
         throw new SecurityException(strings[1]);
      } else if ((decodedSignature[this.encodedLength - 1] & 0xff) != 0xbc) {
         throw new SignatureException(strings[1]);
      } else {
         // maskedDB is everything before H; H is the mHash.length bytes before the trailer, so the
         // hash and H are assumed to share one length.
         byte[] maskedDB = Arrays.copyOfRange(decodedSignature, 0, this.encodedLength - mHash.length - 1);
         byte[] H = Arrays.copyOfRange(decodedSignature, maskedDB.length, this.encodedLength - 1);
         int keyBitLength = 8 * this.encodedLength;
         int unusedBits = keyBitLength - (int)this.emBits;
         int shift = 8 - unusedBits;
         // Rejects set bits above emBits. With unusedBits 1, shift 7 gives the test mask 0x80.
         // With unusedBits 0, 255 << 8 casts to byte 0, so the check always passes.
         if (shift > 0 && (maskedDB[0] & (byte)(255 << shift)) != 0) {
            throw new SignatureException(strings[0]);
         } else {
            // The throwaway array only supplies a length: encodedLength - H.length - 1, the size
            // of db.
            byte[] dbMask = this.maskGenerationFunction(H, new byte[this.encodedLength - H.length - 1].length);
            byte[] db = new byte[dbMask.length];
            int i = 0;
            int maskLength = dbMask.length;

            for(int pos = 0; pos < maskLength; ++pos) {
               byte b = dbMask[pos];
               db[i] = (byte)(b ^ maskedDB[i]);
               ++i;
            }

            unusedBits = keyBitLength - (int)this.emBits;
            if (unusedBits > 0) {
               // Clears the same top bits the encoder cleared before masking, so the padding check
               // below sees zeros.
               db[0] &= (byte)(255 >>> unusedBits);
            }

            // lessHash is the count of zero padding bytes before the 0x01 separator, 202 in the
            // 256/32/20 example.
            int lessHash = this.encodedLength - H.length - this.pssSpec.getSaltLength() - 2;
            if (lessHash > 0) {
               for(i = 0; i < lessHash; ++i) {
                  if (db[i] != 0) {
                     throw new SignatureException(strings[0]);
                  }
               }
            }

            if (db[lessHash] != 1) {
               throw new SignatureException(strings[0]);
            } else {
               // The salt is everything after the separator, so its length follows from the
               // encoding rather than from the configured salt length.
               byte[] salt = Arrays.copyOfRange(db, lessHash + 1, db.length);
               byte[] tmp = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
               byte[] mPrime = new byte[tmp.length + mHash.length + salt.length];
               System.arraycopy(tmp, 0, mPrime, 0, tmp.length);
               System.arraycopy(mHash, 0, mPrime, tmp.length, mHash.length);
               System.arraycopy(salt, 0, mPrime, tmp.length + mHash.length, salt.length);
               this.digest.reset();
               this.digest.update(mPrime);
               byte[] h2 = this.digest.digest();
               // Constant-time comparison of the stored and recomputed hashes.
               return MessageDigest.isEqual(H, h2);
            }
         }
      }
   }

   @Deprecated
   protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
      throw new UnsupportedOperationException(strings[2]);
   }

   @Deprecated
   protected Object engineGetParameter(String param) throws InvalidParameterException {
      throw new UnsupportedOperationException(strings[16]);
   }

   /**
    * A new digest is created for each call, so any data already fed in is discarded, and
    * needsReset is marked again.
    */
   protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
      if (!(params instanceof PSSParameterSpec)) {
         throw new InvalidAlgorithmParameterException();
      } else {
         this.pssSpec = (PSSParameterSpec)params;

         try {
            this.digest = MessageDigest.getInstance(this.pssSpec.getDigestAlgorithm());
         } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(e);
         }

         this.needsReset = true;
      }
   }

   /**
    * MGF1: concatenates digests of the seed followed by a 4-byte big-endian counter, truncated to
    * maskLen.
    */
   private byte[] maskGenerationFunction(byte[] mgfSeed, int maskLen) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
      String mgfAlgorithm = null;
      String digestAlgo = this.pssSpec.getDigestAlgorithm();
      mgfAlgorithm = this.pssSpec.getMGFAlgorithm();
      if (!mgfAlgorithm.equalsIgnoreCase(strings[14])) {
         throw new InvalidAlgorithmParameterException(strings[18] + mgfAlgorithm);
      } else {
         String mgfDigestName = null;
         // Without MGF parameters, the MGF digest defaults to the signature digest algorithm.
         if (this.pssSpec.getMGFParameters() == null) {
            mgfDigestName = digestAlgo;
         } else {
            MGF1ParameterSpec mgf1Spec = (MGF1ParameterSpec)this.pssSpec.getMGFParameters();
            mgfDigestName = mgf1Spec.getDigestAlgorithm();
         }

         try {
            // A new MessageDigest is fetched on every call, and a missing algorithm is reported as
            // a key error.
            this.mgfDigest = MessageDigest.getInstance(mgfDigestName);
         } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(strings[19] + digestAlgo + strings[17], e);
         }

         byte[] buf = new byte[maskLen];
         int mgfDigestLen = this.mgfDigest.getDigestLength();
         // Rounds up. A 223-byte mask with a 32-byte digest needs 7 blocks; the last copies only
         // 31 bytes.
         int len = maskLen / mgfDigestLen;
         if (maskLen % mgfDigestLen > 0) {
            ++len;
         }

         byte[] C = new byte[4];

         for(int i = 0; i < len; ++i) {
            C[0] = (byte)(i >>> 24);
            C[1] = (byte)(i >>> 16);
            C[2] = (byte)(i >>> 8);
            C[3] = (byte)i;
            // digest() below resets mgfDigest, so each counter block hashes only seed and counter.
            this.mgfDigest.update(mgfSeed, 0, mgfSeed.length);
            this.mgfDigest.update(C);
            byte[] temp = new byte[this.mgfDigest.getDigestLength()];

            try {
               this.mgfDigest.digest(temp, 0, temp.length);
            } catch (DigestException e) {
               throw new BadPaddingException(e.toString());
            }

            int j = 0;

            while(j < temp.length && i * mgfDigestLen + j < maskLen) {
               buf[i * mgfDigestLen + j] = temp[j];
               ++j;
            }
         }

         return buf;
      }
   }

   protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
      AlgorithmParameters params = null;
      // Returns null when no spec is set; otherwise wraps the current pssSpec in
      // AlgorithmParameters from the provider named in the string table.
      if (this.pssSpec == null) {
         return null;
      } else {
         try {
            params = AlgorithmParameters.getInstance(strings[6], strings[7]);
         } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[9] + e.getMessage());
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[5]);
         }

         try {
            params.init(this.pssSpec);
            return params;
         } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[8] + e.getMessage());
         }
      }
   }

   /**
    * Two characters per byte, high nibble first, looked up in the digit table strings[10]; byte
    * 0xA5 uses indexes 10 and 5.
    */
   String toHexString(byte[] arr) {
      String str = strings[10];
      StringBuffer hexStr = new StringBuffer();

      for(int i = 0; i < arr.length; ++i) {
         int b = arr[i] & 255;
         hexStr.append(str.charAt(b >> 4));
         hexStr.append(str.charAt(b & 15));
      }

      return hexStr.toString();
   }

   // Decodes the string table with a repeating five-byte XOR key.
   static {
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      String[] decoded = new String[20];

      for(int n = 0; n < encoded.length; ++n) {
         char[] chars = encoded[n].toCharArray();

         for(int pos = 0; pos < chars.length; ++pos) {
            int key;
            switch (pos % 5) {
               case 0:
                  key = 65;
                  break;
               case 1:
                  key = 57;
                  break;
               case 2:
                  key = 24;
                  break;
               case 3:
                  key = 99;
                  break;
               default:
                  key = 35;
                  break;
            }

            chars[pos] = (char)(chars[pos] ^ key);
         }

         // Interning makes equal decoded strings share one instance.
         decoded[n] = (new String(chars)).intern();
      }

      // Assigned last, so the table is complete before any constructor reads it.
      strings = decoded;
   }
}
