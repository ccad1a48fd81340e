/*
 * Implements a KeyStore SPI over PKCS#12 PFX data, holding every entry in memory in a Hashtable
 * keyed by the lowercased alias. A value is one of four entry types: key entries with a chain, or
 * certificate-only entries. Private keys are kept re-encrypted with KeyProtector2 under the
 * caller's password and are decrypted again in engineGetKey and engineStore. engineLoad verifies
 * the PFX MAC, turns friendly-named contents into key or trusted-certificate entries, then gives
 * unnamed keys and leftover certificates generated aliases. engineStore writes every entry back
 * into a new password-protected PFX. The methods that add, remove, load or store entries
 * synchronize on the table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi
{
  /**
   * Maps a lowercased alias to a PrivateKeyEntry2, ShroudedKeyEntry2, TrustedCertEntry or
   * OrphanCertEntry. Callers get lowercased aliases back from engineAliases.
   */
  private Hashtable entries = new Hashtable();
  /**
   * Fixed bytes that buildChain signs with a private key and then verifies with each candidate
   * certificate's public key.
   */
  private static final byte[] signatureData;
  /**
   * A single shared date, set once in the static initializer and reported for every alias.
   */
  private static Date creationDate;
  /**
   * Stays null until engineLoad obtains a factory. While it is null, the getters return
   * certificates exactly as stored.
   */
  private CertificateFactory certFactory = null;

  /**
   * Resolved by name in the static initializer and left null if that fails, which turns off
   * re-parsing in the certificate getters.
   */
  private static Class certClass = null;

  /**
   * Messages, property names, provider names and algorithm names, filled once in the static
   * initializer and read by index everywhere below.
   */
  private static final String[] strings;

  // First decoding step: single characters get an extra mask
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x22;
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by its position modulo 5, so the caller's array
   * is changed. For example, position 7 gives 7 % 5 = 2, so that character is XORed with 21. The
   * result is interned.
   */
  private static final String toString(char[] inChar)
  {
    int aInt;
    int len = inChar.length;
    char[] c = inChar;
    for (aInt = 0; aInt < len; aInt++)
    {
      int b;
      switch (aInt % 5) {
      case 0:
        b = 14;
        break;
      case 1:
        b = 27;
        break;
      case 2:
        b = 21;
        break;
      case 3:
        b = 75;
        break;
      default:
        b = 34;
      }

      c[aInt] = (char)(c[aInt] ^ b);
    }

    return new String(c).intern();
  }

  /**
   * Returns null for an unknown alias and for certificate-only entries. For either key type, the
   * stored bytes are parsed as an EncryptedPrivateKeyInfo and handed to a KeyProtector2 built from
   * this password.
   */
  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    Key key = null;
    Object entry = this.entries.get(alias.toLowerCase());
    if (entry == null) {
      return null;
    }
    if (((entry instanceof TrustedCertEntry)) || ((entry instanceof OrphanCertEntry)))
    {
      return null;
    }
    // Built before the entry type is checked, because both key branches below use it.
    KeyProtector2 keyProtector = new KeyProtector2(password);

    if ((entry instanceof PrivateKeyEntry2))
    {
      byte[] encryptedKey = ((PrivateKeyEntry2)entry).encryptedKey;
      EncryptedPrivateKeyInfo encryptedInfo;
      try {
        // A stored blob that does not parse is reported as an unrecoverable key rather than as an
        // I/O error.
        encryptedInfo = new EncryptedPrivateKeyInfo(encryptedKey);
      } catch (IOException e) {
        throw new UnrecoverableKeyException(strings[20]);
      }

      key = keyProtector.recoverKey(encryptedInfo);
    } else if ((entry instanceof ShroudedKeyEntry2))
    {
      byte[] encryptedKey = ((ShroudedKeyEntry2)entry).encryptedKey;
      EncryptedPrivateKeyInfo encryptedInfo;
      try {
        encryptedInfo = new EncryptedPrivateKeyInfo(encryptedKey);
      } catch (IOException e) {
        throw new UnrecoverableKeyException(strings[20]);
      }

      key = keyProtector.recoverKey(encryptedInfo);
    }

    return key;
  }

  /**
   * Returns a copy of the stored chain with the leaf first, so callers cannot replace elements in
   * the stored array. Certificate entries and key entries with no chain give null.
   */
  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate[] chain = null;
    Object entry = this.entries.get(alias.toLowerCase());
    if (entry == null) {
      return null;
    }
    if (((entry instanceof PrivateKeyEntry2)) && 
      (((PrivateKeyEntry2)entry).chain != null)) {
      chain = ((PrivateKeyEntry2)entry).chain.clone();
    }
    else if (((entry instanceof ShroudedKeyEntry2)) && 
      (((ShroudedKeyEntry2)entry).chain != null)) {
      chain = ((ShroudedKeyEntry2)entry).chain.clone();
    }

    // Re-parsing is decided from chain[0] alone, and only when engineLoad set a factory and
    // certClass resolved. In that case every non-null element is re-encoded through the factory.
    if ((chain != null) && (this.certFactory != null) && 
      (chain[0] != null) && (certClass != null))
    {
      if (!certClass.isInstance(chain[0]))
      {
        for (int i = 0; i < chain.length; ) {
          if (chain[i] != null) {
            Certificate original = chain[i];
            try
            {
              byte[] encoded = chain[i].getEncoded();
              ByteArrayInputStream stream = new ByteArrayInputStream(encoded);
              chain[i] = this.certFactory.generateCertificate(stream);
            }
            catch (Exception e) {
              // If an element cannot be re-parsed, the stored certificate is kept, so one bad
              // element does not fail the whole call.
              chain[i] = original;
            }
          }
          i++;
        }
      }
    }

    return chain;
  }

  /**
   * For key entries the answer is the chain leaf, chain[0]; for certificate entries it is the
   * stored certificate. It is then re-parsed under the same conditions as in
   * engineGetCertificateChain.
   */
  public Certificate engineGetCertificate(String alias) {
    Object entry = this.entries.get(alias.toLowerCase());
    if (entry == null) {
      return null;
    }

    Certificate certificate = null;
    if ((entry instanceof TrustedCertEntry)) {
      certificate = ((TrustedCertEntry)entry).certificate;
    }
    else if ((entry instanceof OrphanCertEntry)) {
      certificate = ((OrphanCertEntry)entry).certificate;
    }
    else if (((entry instanceof PrivateKeyEntry2)) && 
      (((PrivateKeyEntry2)entry).chain != null)) {
      certificate = ((PrivateKeyEntry2)entry).chain[0];
    }
    else if (((entry instanceof ShroudedKeyEntry2)) && 
      (((ShroudedKeyEntry2)entry).chain != null)) {
      certificate = ((ShroudedKeyEntry2)entry).chain[0];
    }

    if ((certificate != null) && (this.certFactory != null) && (certClass != null) && (!certClass.isInstance(certificate)))
    {
      Certificate original = certificate;
      try
      {
        byte[] encoded = certificate.getEncoded();
        ByteArrayInputStream stream = new ByteArrayInputStream(encoded);
        certificate = this.certFactory.generateCertificate(stream);
      }
      catch (Exception e) {
        certificate = original;
      }

    }

    return certificate;
  }

  public Date engineGetCreationDate(String alias)
  {
    // Every existing alias reports the same static creationDate; a missing alias gives null.
    return this.entries.get(alias.toLowerCase()) == null ? null : creationDate;
  }

  /**
   * Accepts only PrivateKey values. The key is encrypted through KeyProtector2 before the chain is
   * checked, but the table is written only as the last step, so any failure leaves an earlier
   * entry under this alias untouched.
   */
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException
  {
    synchronized (this.entries) {
      try {
        KeyProtector2 keyProtector = new KeyProtector2(password);
        if ((key instanceof PrivateKey)) {
          PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);

          entry.encryptedKey = keyProtector.protectWithMd5TripleDes((PrivateKey)key);

          if (chain != null) {
            // A single-certificate chain skips the consistency check; longer chains must pass
            // isChainConsistent.
            if ((chain.length > 1) && (!isChainConsistent(chain))) {
              throw new KeyStoreException(strings[19]);
            }

            // Copying the array keeps later changes to the caller's array out of the stored entry.
            entry.chain = chain.clone();
          }

          this.entries.put(alias.toLowerCase(), entry);
        } else {
          throw new KeyStoreException("Only private keys can be stored");
        }
      } catch (Exception e) {
        // Every failure, including the KeyStoreExceptions thrown above, is rethrown as a new
        // KeyStoreException that carries only the message text.
        throw new KeyStoreException(e.getMessage());
      }
    }
  }

  /**
   * Always rejects keys supplied as pre-protected bytes.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    throw new KeyStoreException(strings[0]);
  }

  /**
   * Refuses to replace a key entry. An existing trusted or orphan certificate under the same alias
   * is replaced by a new trusted entry.
   */
  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException
  {
    synchronized (this.entries) {
      Object entry = this.entries.get(alias.toLowerCase());
      if ((entry != null) && 
        ((entry instanceof PrivateKeyEntry2) || (entry instanceof ShroudedKeyEntry2))) {
        throw new KeyStoreException(strings[21]);
      }

      TrustedCertEntry certEntry = new TrustedCertEntry(this);

      certEntry.certificate = cert;

      this.entries.put(alias.toLowerCase(), certEntry);
    }
  }

  public void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    synchronized (this.entries) {
      // Removing an alias that is not present does nothing.
      this.entries.remove(alias.toLowerCase());
    }
  }

  public Enumeration engineAliases()
  {
    return this.entries.keys();
  }

  public boolean engineContainsAlias(String alias)
  {
    return this.entries.containsKey(alias.toLowerCase());
  }

  public int engineSize()
  {
    return this.entries.size();
  }

  public boolean engineIsKeyEntry(String alias)
  {
    boolean result = false;

    Object entry = this.entries.get(alias.toLowerCase());
    if (entry != null) {
      if (((entry instanceof PrivateKeyEntry2)) || ((entry instanceof ShroudedKeyEntry2)))
      {
        result = true;
      }
    }

    return result;
  }

  public boolean engineIsCertificateEntry(String alias)
  {
    boolean result = false;

    Object entry = this.entries.get(alias.toLowerCase());
    if (entry != null) {
      if (((entry instanceof TrustedCertEntry)) || ((entry instanceof OrphanCertEntry)))
      {
        result = true;
      }
    }

    return result;
  }

  /**
   * Scans the entries in Hashtable order and returns the first alias whose certificate, or chain
   * leaf for key entries, equals cert. If several entries hold an equal certificate, which alias
   * comes back is not fixed. Key entries without a chain are skipped.
   */
  public String engineGetCertificateAlias(Certificate cert)
  {
    Enumeration aliases = this.entries.keys();
    Certificate certificate;
    while (aliases.hasMoreElements()) {
      String alias = (String)aliases.nextElement();
      Object entry = this.entries.get(alias);

      if ((entry instanceof TrustedCertEntry)) {
        certificate = ((TrustedCertEntry)entry).certificate;
      }
      else if ((entry instanceof OrphanCertEntry)) {
        certificate = ((OrphanCertEntry)entry).certificate;
      }
      else if (((entry instanceof PrivateKeyEntry2)) && 
        (((PrivateKeyEntry2)entry).chain != null)) {
        certificate = ((PrivateKeyEntry2)entry).chain[0];
      }
      else if (((entry instanceof ShroudedKeyEntry2)) && 
        (((ShroudedKeyEntry2)entry).chain != null)) {
        certificate = ((ShroudedKeyEntry2)entry).chain[0];
      } else {
        continue;
      }
      if (certificate.equals(cert)) {
        return alias;
      }
    }
    return null;
  }

  /**
   * Each stored key is decrypted with this password, so it only succeeds if the keys were
   * protected under the same password. The key and its certificates are added to a fresh PFX,
   * which is then sealed with the password and encoded to the stream.
   */
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized (this.entries)
    {
      if (password == null) {
        throw new IllegalArgumentException(strings[17]);
      }

      // Local key IDs are the decimal text of a counter seeded from the current time in
      // milliseconds. Each use takes the next value, so no two bags share an ID unless they are
      // meant to.
      long counter = new Date().getTime();
      try {
        PFX pfx = new PFX();
        Enumeration aliases = this.entries.keys();
        while (aliases.hasMoreElements()) {
          String alias = (String)aliases.nextElement();
          Object entry = this.entries.get(alias);
          if ((entry instanceof PrivateKeyEntry2)) {
            // The key and its chain leaf share this ID. For a counter starting at 1000, the key
            // and chain[0] get "1000", chain[1] gets "1001", and the next entry starts at "1003".
            byte[] keyId = String.valueOf(counter++).getBytes();
            KeyProtector2 keyProtector = new KeyProtector2(password);

            byte[] encryptedKey = ((PrivateKeyEntry2)entry).encryptedKey;
            PrivateKey privateKey = (PrivateKey)keyProtector.recoverKey(new EncryptedPrivateKeyInfo(encryptedKey));
            pfx.addPrivateKey(privateKey, alias, keyId);

            Certificate[] chain = ((PrivateKeyEntry2)entry).chain;
            if (chain != null)
            {
              for (int i = 0; i < chain.length; i++)
              {
                pfx.addCertificate(chain[i], alias, keyId);
                keyId = String.valueOf(counter++).getBytes();
              }
            }
          } else if ((entry instanceof ShroudedKeyEntry2)) {
            byte[] keyId = String.valueOf(counter++).getBytes();
            KeyProtector2 keyProtector = new KeyProtector2(password);

            byte[] encryptedKey = ((ShroudedKeyEntry2)entry).encryptedKey;
            PrivateKey privateKey = (PrivateKey)keyProtector.recoverKey(new EncryptedPrivateKeyInfo(encryptedKey));
            // Shrouded entries and orphan certificates are written without a friendly name, so a
            // later load puts them through the unnamed path again and regenerates their aliases.
            pfx.addPrivateKey(privateKey, null, keyId);

            Certificate[] chain = ((ShroudedKeyEntry2)entry).chain;
            if (chain != null)
            {
              for (int i = 0; i < chain.length; i++)
              {
                pfx.addCertificate(chain[i], null, keyId);
                keyId = String.valueOf(counter++).getBytes();
              }
            }
          } else if ((entry instanceof TrustedCertEntry)) {
            byte[] keyId = String.valueOf(counter++).getBytes();
            pfx.addCertificate(((TrustedCertEntry)entry).certificate, alias, keyId);
          }
          else if ((entry instanceof OrphanCertEntry)) {
            byte[] keyId = String.valueOf(counter++).getBytes();
            pfx.addCertificate(((OrphanCertEntry)entry).certificate, null, keyId);
          }

        }

        // The PFX protection algorithm comes from the string table and the key is derived from the
        // store password.
        pfx.protect(strings[18], password);

        pfx.encode(stream);
      } catch (Exception e) {
        // Any failure is reported as an IOException whose message is a fixed prefix followed by
        // the cause's message.
        throw new IOException(strings[16] + e.getMessage());
      }

    }

  }

  /**
   * Reads a PFX into the table without clearing it first, so earlier entries stay unless a loaded
   * alias overwrites them. Named contents are handled first; then unnamed plain keys, unnamed
   * shrouded keys and unclaimed certificates are added under generated aliases.
   */
  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    try
    {
      // A CertificateFactory is requested only when the system property named by strings[4] sorts
      // lexicographically before strings[1]. A missing provider leaves the factory null, and this
      // setup runs even when nothing is loaded below.
      if (System.getProperty(strings[4]).compareTo(strings[1]) < 0)
      {
        try
        {
          this.certFactory = 
            CertificateFactory.getInstance(strings[5], 
            strings[2]);
        } catch (NoSuchProviderException e) {
          this.certFactory = null;
        }
      }
    }
    catch (SecurityException e)
    {
      // A SecurityException raised while the property is read also leaves the factory null, so
      // returned certificates are not re-parsed.
      this.certFactory = null;
    }

    synchronized (this.entries) {
      // A null stream or a null password ends the load with the table unchanged.
      if (stream == null) {
        return;
      }
      if (password == null) {
        return;
      }

      byte[] data = stream.readAllBytes();

      PFX pfx = null;
      try {
        pfx = new PFX(data);
      } catch (IOException e) {
        throw new IOException(strings[6], e);
      }

      // The MAC is checked with the password before any contents are extracted, so a wrong
      // password fails here with an IOException.
      if (!pfx.verifyMac(password)) {
        throw new IOException(strings[7]);
      }

      String[] friendlyNames = null;
      try {
        friendlyNames = pfx.getFriendlyNames(password);
      } catch (Exception e) {
        // If the friendly names cannot be read, everything goes through the unnamed handling
        // further below.
        friendlyNames = null;
      }

      Certificate[] certificates;
      PrivateKeyInfo[] privateKeys;
      EncryptedPrivateKeyInfo[] shroudedKeys;

      // Contents already stored under a friendly name, and the leaf certificates of key entries
      Vector namedCertificates = new Vector();
      Vector namedPrivateKeys = new Vector();
      Vector namedShroudedKeys = new Vector();
      Vector keyCertificates = new Vector();
      try
      {
        certificates = pfx.getCertificates(password);
        privateKeys = pfx.getPrivateKeys(password);
        shroudedKeys = pfx.getShroudedKeys(password);
      } catch (Exception e) {
        throw new IOException(strings[3] + e.getMessage());
      }

      // For each friendly name, all its keys and certificates are recorded as claimed, but only
      // one entry is made, in this order of preference: the first plain key, then the first
      // shrouded key, then the last certificate of that name. A later name that lowercases to the
      // same alias overwrites the earlier entry.
      if (friendlyNames != null) {
        try {
          for (int i = 0; i < friendlyNames.length; i++)
          {
            PrivateKeyInfo[] keysByName = 
              pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
            EncryptedPrivateKeyInfo[] shroudedKeysByName = 
              pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
            Certificate[] certificatesByName = 
              pfx.getCertificatesByFriendlyName(password, 
              friendlyNames[i]);
            int k;
            if (certificatesByName != null) {
              for (int j = 0; j < certificatesByName.length; j++) {
                namedCertificates.add(certificatesByName[j]);
              }
            }

            if (keysByName != null) {
              for (k = 0; k < keysByName.length; k++) {
                namedPrivateKeys.add(keysByName[k]);
              }

            }

            if (shroudedKeysByName != null) {
              for (k = 0; k < shroudedKeysByName.length; k++) {
                namedShroudedKeys.add(shroudedKeysByName[k]);
              }
            }
            PrivateKeyEntry2 keyEntry;
            if ((keysByName != null) && (keysByName.length != 0)) {
              // The key is rebuilt through the provider's KeyFactory so buildChain can sign with
              // it. The chain is searched among all certificates of the PFX, not only those
              // carrying this name.
              PrivateKey privateKey = rebuildPrivateKey(keysByName[0]);

              Certificate[] chain = 
                buildChain(privateKey, 
                certificates);

              keyEntry = new PrivateKeyEntry2(this);

              if (chain != null) {
                keyEntry.chain = 
                  chain.clone();
                // Recording the leaf keeps it from also being added as an orphan certificate
                // later.
                keyCertificates.add(keyEntry.chain[0]);
              }

              KeyProtector2 keyProtector = new KeyProtector2(password);
              keyEntry.encryptedKey = 
                keyProtector.protectWithMd5TripleDes(keysByName[0]);

              // A named plain key is stored even when no chain was found, with its chain left
              // null.
              this.entries.put(friendlyNames[i].toLowerCase(), keyEntry);
            } else if ((shroudedKeysByName != null) && (shroudedKeysByName.length != 0))
            {
              // Shrouded keys are decrypted with the same password that passed the MAC check.
              PrivateKey privateKey = rebuildPrivateKey(
                new PrivateKeyInfo(shroudedKeysByName[0].decrypt(password)));

              Certificate[] chain = 
                buildChain(privateKey, 
                pfx.getCertificates(password));

              keyEntry = new PrivateKeyEntry2(this);

              if (chain != null) {
                keyEntry.chain = 
                  chain.clone();
                keyCertificates.add(keyEntry.chain[0]);
              }

              KeyProtector2 keyProtector = new KeyProtector2(password);
              keyEntry.encryptedKey = 
                keyProtector.protectWithMd5TripleDes(privateKey);

              this.entries.put(friendlyNames[i].toLowerCase(), keyEntry);
            }
            else if ((certificatesByName != null) && (certificatesByName.length != 0))
            {
              TrustedCertEntry certEntry = new TrustedCertEntry(
                this);

              certEntry.certificate = 
                certificatesByName[(certificatesByName.length - 1)];

              this.entries.put(friendlyNames[i].toLowerCase(), certEntry);
            }

          }

        }
        catch (Exception e)
        {
          throw new IOException(strings[3] + e.getMessage());
        }
      }

      int k;
      // When nothing was named, every plain key is processed. Otherwise only keys whose encoding
      // matches no named key are processed, and nothing is done if at least as many keys were
      // named as exist.
      if ((privateKeys != null) && (privateKeys.length != 0))
      {
        if (namedPrivateKeys.size() == 0) {
          for (int m = 0; m < privateKeys.length; m++) {
            try {
              PrivateKey privateKey = rebuildPrivateKey(privateKeys[m]);
              Certificate[] chain = buildChain(privateKey, 
                certificates);
              ShroudedKeyEntry2 keyEntry = new ShroudedKeyEntry2(this);

              // An unnamed key with no matching certificate gets no entry at all, because the
              // chain leaf supplies its alias.
              if (chain != null) {
                keyEntry.chain = 
                  chain.clone();
                keyCertificates.add(keyEntry.chain[0]);

                KeyProtector2 keyProtector = new KeyProtector2(password);
                keyEntry.encryptedKey = 
                  keyProtector.protectWithMd5TripleDes(privateKeys[m]);
                // The alias joins the leaf's decimal serial number, subject DN and issuer DN. For
                // example, serial 4660, subject "CN=A" and issuer "CN=B" give "4660cn=acn=b" after
                // lowercasing.
                String alias = 
                  ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + 
                  ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + 
                  ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();

                this.entries.put(alias.toLowerCase(), keyEntry);
              }
            } catch (Exception e) {
              throw new IOException(e.getMessage());
            }
          }
        }
        else if (namedPrivateKeys.size() < privateKeys.length) {
          Vector remaining = new Vector();

          for (int m = 0; m < privateKeys.length; m++) {
            remaining.add(privateKeys[m]);
          }
          for (Enumeration named = namedPrivateKeys.elements(); named.hasMoreElements(); ) {
            PrivateKey namedKey = (PrivateKey)named.nextElement();
            for (k = 0; k < remaining.size(); k++) {
              if (bytesEqual(namedKey.getEncoded(), 
                ((PrivateKey)remaining.elementAt(k)).getEncoded()))
              {
                remaining.remove(k);
                // Jumping k to the end stops the scan after the first match, so each named key
                // cancels at most one copy in remaining.
                k = remaining.size();
              }
            }
          }

          if (remaining.size() != 0) {
            for (int m = 0; m < remaining.size(); m++)
              try {
                PrivateKey privateKey = rebuildPrivateKey((PrivateKey)
                  remaining.elementAt(m));
                Certificate[] chain = buildChain(privateKey, 
                  certificates);
                ShroudedKeyEntry2 keyEntry = new ShroudedKeyEntry2(this);

                if (chain != null) {
                  keyEntry.chain = 
                    chain.clone();
                  keyCertificates.add(keyEntry.chain[0]);

                  KeyProtector2 keyProtector = new KeyProtector2(
                    password);
                  keyEntry.encryptedKey = 
                    keyProtector.protectWithMd5TripleDes(privateKey);
                  String alias = 
                    ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + 
                    ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + 
                    ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();

                  this.entries.put(alias.toLowerCase(), keyEntry);
                }
              } catch (Exception e) {
                throw new IOException(e.getMessage());
              }
          }
        }
      }
      // The same rule as for plain keys, except that named and unnamed shrouded keys are matched
      // on their encrypted encodings.
      if ((shroudedKeys != null) && (shroudedKeys.length != 0))
      {
        if (namedShroudedKeys.size() == 0) {
          for (int m = 0; m < shroudedKeys.length; m++) try
            {
              PrivateKeyInfo keyInfo = new PrivateKeyInfo(shroudedKeys[m].decrypt(password));

              PrivateKey privateKey = rebuildPrivateKey(keyInfo);

              Certificate[] chain = buildChain(privateKey, 
                certificates);
              ShroudedKeyEntry2 keyEntry = new ShroudedKeyEntry2(this);

              if (chain != null) {
                keyEntry.chain = 
                  chain.clone();
                keyCertificates.add(keyEntry.chain[0]);

                KeyProtector2 keyProtector = new KeyProtector2(
                  password);
                keyEntry.encryptedKey = 
                  keyProtector.protectWithMd5TripleDes(keyInfo);
                String alias = 
                  ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + 
                  ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + 
                  ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();

                this.entries.put(alias.toLowerCase(), keyEntry);
              }
            } catch (Exception e) {
              throw new IOException(e.getMessage());
            }
        }
        else if (namedShroudedKeys.size() < shroudedKeys.length)
        {
          Vector remaining = new Vector();

          for (int m = 0; m < shroudedKeys.length; m++) {
            remaining.add(shroudedKeys[m]);
          }
          for (Enumeration named = namedShroudedKeys.elements(); named.hasMoreElements(); ) {
            EncryptedPrivateKeyInfo namedInfo = 
              (EncryptedPrivateKeyInfo)named.nextElement();

            for (k = 0; k < remaining.size(); k++) {
              if (bytesEqual(namedInfo.encode(), 
                ((EncryptedPrivateKeyInfo)remaining.elementAt(k)).encode()))
              {
                remaining.remove(k);
                k = remaining.size();
              }
            }
          }

          if (remaining.size() != 0) {
            for (int m = 0; m < remaining.size(); m++)
              try {
                PrivateKeyInfo keyInfo = new PrivateKeyInfo(
                  ((EncryptedPrivateKeyInfo)remaining.elementAt(m)).decrypt(password));

                PrivateKey privateKey = rebuildPrivateKey(keyInfo);

                Certificate[] chain = buildChain(privateKey, 
                  certificates);

                ShroudedKeyEntry2 keyEntry = new ShroudedKeyEntry2(this);

                if (chain != null) {
                  keyEntry.chain = 
                    chain.clone();
                  keyCertificates.add(keyEntry.chain[0]);

                  KeyProtector2 keyProtector = new KeyProtector2(
                    password);
                  keyEntry.encryptedKey = 
                    keyProtector.protectWithMd5TripleDes(privateKey);
                  String alias = 
                    ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + 
                    ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + 
                    ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();

                  this.entries.put(alias.toLowerCase(), keyEntry);
                }
              } catch (Exception e) {
                throw new IOException(e.getMessage());
              }
          }
        }
      }
      if ((certificates != null) && (certificates.length != 0))
      {
        // With no named certificates and no key leaves, every certificate becomes an orphan entry
        // under the serial, subject and issuer alias.
        if ((namedCertificates.size() == 0) && (keyCertificates.size() == 0)) {
          for (int m = 0; m < certificates.length; m++)
            try {
              OrphanCertEntry certEntry = new OrphanCertEntry(this);

              certEntry.certificate = certificates[m];

              String alias = 
                ((X509Certificate)certEntry.certificate).getSerialNumber().toString() + 
                ((X509Certificate)certEntry.certificate).getSubjectDN().toString() + 
                ((X509Certificate)certEntry.certificate).getIssuerDN().toString();

              this.entries.put(alias.toLowerCase(), certEntry);
            } catch (Exception e) {
              throw new IOException(e.getMessage());
            }
        } else { if (namedCertificates.size() >= certificates.length)
            return;
          Vector remaining = new Vector();

          for (int m = 0; m < certificates.length; m++) {
            remaining.add(certificates[m]);
          }

          // A certificate is claimed when both its serial number and its full encoding match. Only
          // chain leaves were recorded for keys, so intermediate and root certificates of key
          // chains stay in remaining and become orphans.
          for (Enumeration claimed = namedCertificates.elements(); claimed.hasMoreElements(); ) {
            Certificate certificate = (Certificate)claimed.nextElement();
            for (k = 0; k < remaining.size(); k++) {
              if ((((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)remaining.elementAt(k)).getSerialNumber()) == 0) && 
                (bytesEqual(certificate.getEncoded(), 
                ((X509Certificate)remaining.elementAt(k)).getEncoded()))) {
                remaining.remove(k);
              }
            }
          }

          if (keyCertificates.size() != 0) {
            for (Enumeration claimed = keyCertificates.elements(); claimed.hasMoreElements(); ) {
              Certificate certificate = 
                (Certificate)claimed.nextElement();
              for (k = 0; k < remaining.size(); k++) {
                if ((((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)remaining.elementAt(k)).getSerialNumber()) == 0) && 
                  (bytesEqual(certificate.getEncoded(), 
                  ((X509Certificate)remaining.elementAt(k)).getEncoded()))) {
                  remaining.remove(k);
                }
              }
            }
          }

          if (remaining.size() != 0) {
            for (int m = 0; m < remaining.size(); m++) {
              OrphanCertEntry certEntry = 
                new OrphanCertEntry(this);

              certEntry.certificate = 
                ((Certificate)remaining.elementAt(m));

              // These aliases join only the serial number and issuer DN, unlike the orphan aliases
              // above that also include the subject. For example, serial 4660 and issuer "CN=B"
              // give "4660cn=b".
              String alias = 
                ((X509Certificate)certEntry.certificate).getSerialNumber().toString() + 
                ((X509Certificate)certEntry.certificate).getIssuerDN().toString();

              this.entries.put(alias.toLowerCase(), 
                certEntry);
            }
          }
        }
      }
    }
  }

  /**
   * Re-encodes the key as PKCS#8 and regenerates it through the KeyFactory of the provider named
   * by strings[8], so the result is that provider's key class. It throws if the provider lacks the
   * algorithm.
   */
  private PrivateKey rebuildPrivateKey(PrivateKey key) throws Exception {
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key.getEncoded());
    KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(), strings[8]);
    return keyFactory.generatePrivate(keySpec);
  }

  /**
   * Arrays of different lengths are unequal. Otherwise every byte is compared without stopping
   * early, and two empty arrays are equal.
   */
  private boolean bytesEqual(byte[] b1, byte[] b2)
  {
    boolean equal = true;

    if (b1.length != b2.length) {
      equal = false;
    }
    else {
      for (int i = 0; i < b1.length; i++) {
        if (b1[i] != b2[i]) {
          equal = false;
        }
      }
    }

    return equal;
  }

  /**
   * Returns the key's chain with the leaf first, or null if no certificate's public key verifies a
   * signature made with this key.
   */
  private Certificate[] buildChain(PrivateKey key, Certificate[] certs) throws Exception
  {
    boolean done = false;
    int i = 0;
    Signature signature = null;
    String algorithm = key.getAlgorithm();
    Certificate leaf = null;

    // Find the certificate whose public key verifies a signature made with the private key
    for (i = 0; (!done) && (i < certs.length); ) {
      // The signature algorithm is chosen from the key's algorithm name. For any other name,
      // signature stays null, the calls below throw inside the try, and no certificate can match,
      // so the method returns null.
      if ((algorithm.equalsIgnoreCase(strings[10])) || 
        (algorithm.equalsIgnoreCase(strings[15])))
      {
        signature = Signature.getInstance(strings[14], 
          strings[8]);
      }
      else if (algorithm.equalsIgnoreCase(strings[9])) {
        signature = Signature.getInstance(strings[11], 
          strings[8]);
      }
      else if (algorithm.equalsIgnoreCase(strings[13])) {
        signature = Signature.getInstance(strings[12], 
          strings[8]);
      }
      try
      {
        signature.initSign(key);
        signature.update(signatureData);
        byte[] signed = signature.sign();

        signature.initVerify(certs[i].getPublicKey());
        signature.update(signatureData);
        if (signature.verify(signed)) {
          done = true;
          leaf = certs[i];
        }
      } catch (Exception e) {
        // A certificate whose key type does not fit, or that fails verification, is simply
        // skipped.
        done = false;
      }
      i++;
    }
    if (!done) {
      return null;
    }
    try {
      // A self-signed certificate is a chain of its own
      leaf.verify(leaf.getPublicKey());
      Certificate[] single = new Certificate[1];
      single[0] = leaf;
      return single;
    } catch (Exception e) {
      done = false;
      i = 0;
      Vector chain = new Vector();
      chain.addElement(leaf);

      // Follow issuer names up to a self-issued certificate, stopping on a loop
      Principal issuer = ((X509Certificate)leaf).getIssuerDN();
      // Each match appends the issuer certificate and resets i to -1, so the next scan starts
      // again from the first certificate. The walk stops when the newest certificate is
      // self-issued, when a certificate would repeat, or when a full scan finds no issuer. For a
      // leaf L issued by B, with B issued by the self-issued R, the result is [L, B, R].
      while ((!done) && (i < certs.length))
      {
        Principal subject = ((X509Certificate)certs[i]).getSubjectDN();
        if (subject.equals(issuer)) {
          if ((chain.isEmpty()) || (!chain.contains(certs[i]))) {
            chain.addElement(certs[i]);
          } else {
            done = true;

            // With done set, the continue leaves the loop without adding the repeated certificate.
            continue;
          }
          issuer = ((X509Certificate)certs[i]).getIssuerDN();
          if (subject.equals(issuer)) {
            done = true;
          }
          i = -1;
        }
        i++;
      }
      Certificate[] result = new Certificate[chain.size()];
      for (int j = 0; j < result.length; j++) {
        result[j] = ((Certificate)chain.elementAt(j));
      }
      chain.removeAllElements();
      return result;
    }
  }

  /**
   * Requires each certificate's issuer to equal the next one's subject, compared as
   * X500Principals, and requires no duplicate certificates. For [L, B, R], L's issuer must equal
   * B's subject and B's issuer must equal R's subject; R's own issuer is not checked.
   */
  private boolean isChainConsistent(Certificate[] certs)
  {
    for (int i = 0; i < certs.length - 1; i++) {
      if (!((X509Certificate)certs[i]).getIssuerX500Principal()
        .equals(((X509Certificate)certs[(i + 1)])
        .getSubjectX500Principal())) {
        return false;
      }
    }

    // The set uses Certificate.equals, so two equal certificates anywhere in the chain shrink the
    // set and fail the check.
    HashSet uniqueCerts = new HashSet(Arrays.asList(certs));

    return uniqueCerts.size() == certs.length;
  }

  /**
   * Fills the string table, the shared creation date, the signing bytes for buildChain and
   * certClass. Each string goes through toChars and then toString.
   */
  static
  {
    // Encoded messages, property names and algorithm names
    String[] decoded = new String[22];
    decoded[0] = toString(toChars(""));
    decoded[1] = toString(toChars(""));
    decoded[2] = toString(toChars(""));
    decoded[3] = toString(toChars(""));
    decoded[4] = toString(toChars(""));
    decoded[5] = toString(toChars(""));
    decoded[6] = toString(toChars(""));
    decoded[7] = toString(toChars(""));
    decoded[8] = toString(toChars(""));
    decoded[9] = toString(toChars(""));
    decoded[10] = toString(toChars(""));
    decoded[11] = toString(toChars(""));
    decoded[12] = toString(toChars(""));
    decoded[13] = toString(toChars(""));
    decoded[14] = toString(toChars(""));
    decoded[15] = toString(toChars(""));
    decoded[16] = toString(toChars(""));
    decoded[17] = toString(toChars(""));
    decoded[18] = toString(toChars(""));
    decoded[19] = toString(toChars(""));
    decoded[20] = toString(toChars(""));
    decoded[21] = toString(toChars(""));
    strings = decoded;

    // Zero milliseconds since the epoch, reported for every entry by engineGetCreationDate.
    creationDate = new Date(0L);

    signatureData = toString(toChars("")).getBytes();
    try
    {
      certClass = 
        Class.forName(toString(toChars("")));
    }
    catch (Exception e)
    {
    }
  }

  // A private key set by the caller or named in a loaded PFX, protected by KeyProtector2
  private static final class PrivateKeyEntry2
  {
    /**
     * The bytes returned by KeyProtector2, parsed as an EncryptedPrivateKeyInfo when the key is
     * recovered.
     */
    byte[] encryptedKey;
    /**
     * Leaf first; null when the caller gave no chain or no signing match was found.
     */
    Certificate[] chain;

    /**
     * The keystore argument is not kept.
     */
    PrivateKeyEntry2(PKCS12KeyStoreS keyStore)
    {
    }
  }

  // A private key of a loaded PFX without a friendly name, protected by KeyProtector2
  private static final class ShroudedKeyEntry2
  {
    /**
     * Same format as in PrivateKeyEntry2. Entries of this type are created only with a non-null
     * chain, whose leaf supplied their alias.
     */
    byte[] encryptedKey;
    Certificate[] chain;

    ShroudedKeyEntry2(PKCS12KeyStoreS keyStore)
    {
    }
  }

  // A trusted certificate, set by the caller or named in a loaded PFX
  private static final class TrustedCertEntry
  {
    /**
     * Written by engineSetCertificateEntry or, on load, set to the last certificate under a
     * friendly name.
     */
    Certificate certificate;

    TrustedCertEntry(PKCS12KeyStoreS keyStore)
    {
    }
  }

  // A certificate of a loaded PFX that no name or key claims
  private static final class OrphanCertEntry
  {
    /**
     * Its alias was generated from the certificate's serial number and names because nothing named
     * or claimed it.
     */
    Certificate certificate;

    OrphanCertEntry(PKCS12KeyStoreS keyStore)
    {
    }
  }
}
