/*
 * Implements a KeyStoreSpi that keeps keys and certificates in memory, keyed by lower-cased alias,
 * and reads and writes them as a PKCS#12 PFX through the PFX class. Every private key is held
 * re-encrypted by KeyProtector2 under the password given when it was set or loaded, and
 * engineGetKey decrypts it again with the caller's password. engineLoad checks the PFX MAC and
 * turns each friendly name into one entry. It then gives the remaining keys and certificates
 * aliases built from serial number and names, pairing each key with a certificate chain through
 * findSignedChain. engineStore writes every entry into a new PFX with numeric local key
 * identifiers, protected by the store password, and both hold the same lock as the mutating
 * methods.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore
		extends KeyStoreSpi {

	/**
	 * Table filled once by the static initializer; indexes 0 and 2 to 9 are used as exception
	 * messages, 1 as the first argument of PFX.protect, 10 as the provider name for KeyFactory and
	 * Signature, and 11 to 17 as algorithm names in findSignedChain.
	 */
	private static final String[] strings;

	private static Date epoch = new Date(0L);
	/**
	 * Data that findSignedChain signs with a private key and then verifies with a certificate's
	 * public key; the same bytes are used on both sides, so only that sameness matters.
	 */
	private static final byte[] challenge;
	/**
	 * Maps each lower-cased alias to an instance of one of the four Entry subclasses; lookups
	 * lower-case the alias first, so aliases are case-insensitive, and a put with an existing
	 * alias replaces the old entry.
	 */
	private Hashtable entries = new Hashtable();

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Key returnvalue = null;
		// Certificate entries hold no key, so they yield null just like an unknown alias; a null
		// alias throws a NullPointerException from toLowerCase.
		Object entry = entries.get(alias.toLowerCase());
		if (entry == null || entry instanceof CertificateEntry || entry instanceof ImportedCertificateEntry) {
			return null;
		}
		// Both key entry kinds store an EncryptedPrivateKeyInfo encoding made by KeyProtector2, so
		// they are recovered the same way with the caller's password.
		KeyProtector2 dec = new KeyProtector2(password);
		if (entry instanceof PrivateKeyEntry) {
			byte[] encodedKey = ((PrivateKeyEntry) entry).encodedKey;
			EncryptedPrivateKeyInfo epki = null;
			try {
				epki = new EncryptedPrivateKeyInfo(encodedKey);
			} catch (IOException e) {
				// A stored encoding that cannot be parsed is reported as an unrecoverable key
				// rather than as an I/O error.
				throw new UnrecoverableKeyException(strings[9]);
			}
			returnvalue = dec.recoverKey(epki);
		} else if (entry instanceof ShroudedKeyEntry) {
			byte[] encodedKey = ((ShroudedKeyEntry) entry).encodedKey;
			EncryptedPrivateKeyInfo epki = null;
			try {
				epki = new EncryptedPrivateKeyInfo(encodedKey);
			} catch (IOException e) {
				throw new UnrecoverableKeyException(strings[9]);
			}
			returnvalue = dec.recoverKey(epki);
		}
		return returnvalue;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] returnvalue = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null) {
				// The stored array is cloned so callers cannot reorder or replace the kept chain,
				// though the certificates themselves are shared; certificate entries and key
				// entries without a chain return null.
				returnvalue = ((PrivateKeyEntry) entry).chain.clone();
			} else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry) entry).chain != null) {
				returnvalue = ((ShroudedKeyEntry) entry).chain.clone();
			}
		}
		return returnvalue;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Certificate returnvalue = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof CertificateEntry) {
				returnvalue = ((CertificateEntry) entry).certificate;
			} else if (entry instanceof ImportedCertificateEntry) {
				returnvalue = ((ImportedCertificateEntry) entry).certificate;
			} else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null) {
				// For key entries the certificate is the first chain element, the one whose public
				// key findSignedChain matched to the private key on load.
				returnvalue = ((PrivateKeyEntry) entry).chain[0];
			} else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry) entry).chain != null) {
				returnvalue = ((ShroudedKeyEntry) entry).chain[0];
			}
		}
		return returnvalue;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Object entry = entries.get(alias.toLowerCase());
		Date returnvalue = null;
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry) {
				returnvalue = ((PrivateKeyEntry) entry).getDate();
			} else if (entry instanceof CertificateEntry) {
				returnvalue = ((CertificateEntry) entry).getDate();
			} else if (entry instanceof ImportedCertificateEntry) {
				returnvalue = ((ImportedCertificateEntry) entry).getDate();
			} else if (entry instanceof ShroudedKeyEntry) {
				returnvalue = ((ShroudedKeyEntry) entry).getDate();
			}
		}
		// In the shown code only PrivateKeyEntry objects are given a date, so certificate and
		// ShroudedKeyEntry entries report new Date(0), while an unknown alias still returns null.
		return returnvalue != null || entry == null ? returnvalue : new Date(0L);
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// Locks the same Hashtable monitor that its own methods use, so the replace cannot
		// interleave with load, store or other setters.
		synchronized (entries) {
			try {
				// The key is encrypted under this entry password; engineGetKey needs the same
				// password to recover it, and engineStore later calls recoverKey on it with the
				// store password.
				KeyProtector2 ek = new KeyProtector2(password);
				if (key instanceof PrivateKey) {
					PrivateKeyEntry entry = new PrivateKeyEntry(this);
					// engineStore writes these milliseconds as the key's local key identifier, and
					// engineLoad parses them back into the creation date.
					entry.setDate(new Date());
					entry.encodedKey = ek.protectWithSha3KeyTripleDes((PrivateKey) key);
					if (chain != null) {
						// A single certificate is accepted unchecked; a longer chain must link
						// issuer to subject in order and hold no duplicates.
						if (chain.length > 1 && !isValidChain(chain)) {
							throw new KeyStoreException(strings[8]);
						}
						// The new entry replaces whatever the alias held before, including a
						// certificate entry.
						entry.chain = chain.clone();
					}
					entries.put(alias.toLowerCase(), entry);
				} else {
					throw new KeyStoreException("Only private keys can be stored");
				}
			} catch (Exception e) {
				// Every failure in the try, including the two KeyStoreExceptions thrown above, is
				// rethrown as a new KeyStoreException that keeps only the message.
				throw new KeyStoreException(e.getMessage());
			}
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] encoded, Certificate[] chain) throws KeyStoreException {
		// Pre-encoded keys are refused outright; keys enter only through the Key overload or
		// engineLoad.
		throw new KeyStoreException(strings[7]);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		synchronized (entries) {
			Object entry = entries.get(alias.toLowerCase());
			// A certificate may replace another certificate entry but never a key entry, so the
			// key entry has to be deleted first.
			if (entry instanceof PrivateKeyEntry || entry instanceof ShroudedKeyEntry) {
				throw new KeyStoreException(strings[6]);
			}
			CertificateEntry addedentry = new CertificateEntry(this);
			addedentry.certificate = cert;
			entries.put(alias.toLowerCase(), addedentry);
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized (entries) {
			// Removing an alias that is absent changes nothing.
			entries.remove(alias.toLowerCase());
		}
	}

	@Override
	public Enumeration engineAliases() {
		// Returns the stored, lower-cased keys; loaded entries without a friendly name appear as
		// aliases made of a serial number and distinguished names.
		return entries.keys();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		boolean returnvalue = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && (entry instanceof PrivateKeyEntry || entry instanceof ShroudedKeyEntry)) {
			returnvalue = true;
		}
		return returnvalue;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		boolean returnvalue = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && (entry instanceof CertificateEntry || entry instanceof ImportedCertificateEntry)) {
			returnvalue = true;
		}
		return returnvalue;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		String alias = null;
		// Linear scan in Hashtable enumeration order; when several entries hold equal
		// certificates, whichever is enumerated first wins.
		Enumeration aliases = entries.keys();
		Certificate keycert = null;
		while (aliases.hasMoreElements()) {
			alias = (String) aliases.nextElement();
			Object entry = entries.get(alias);
			if (entry instanceof CertificateEntry) {
				keycert = ((CertificateEntry) entry).certificate;
			} else if (entry instanceof ImportedCertificateEntry) {
				keycert = ((ImportedCertificateEntry) entry).certificate;
			} else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null) {
				keycert = ((PrivateKeyEntry) entry).chain[0];
			} else {
				// Key entries without a chain have no certificate to compare and are skipped.
				if (!(entry instanceof ShroudedKeyEntry) || ((ShroudedKeyEntry) entry).chain == null) {
					continue;
				}
				keycert = ((ShroudedKeyEntry) entry).chain[0];
			}
			// Certificate.equals compares encoded forms, so a separately parsed copy of the same
			// certificate still matches.
			if (keycert.equals(cert)) {
				return alias;
			}
			alias = null;
		}
		return alias;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized (entries) {
			// Checked before the try, so a null password surfaces as IllegalArgumentException
			// instead of being wrapped in an IOException.
			if (password == null) {
				throw new IllegalArgumentException(strings[2]);
			}
			byte[] identifier = null;
			// Seed for local key identifiers: the current time in milliseconds, incremented after
			// each use so identifiers within one store differ.
			long counter = new Date().getTime();
			try {
				PFX pfx = new PFX();
				Enumeration aliases = entries.keys();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					Object entry = entries.get(alias);
					if (entry instanceof PrivateKeyEntry) {
						identifier = String.valueOf(counter++).getBytes();
						KeyProtector2 ek = new KeyProtector2(password);
						byte[] encodedKey = ((PrivateKeyEntry) entry).encodedKey;
						EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(encodedKey);
						// The recovered key is discarded; any exception recoverKey throws for this
						// password ends the store through the catch below before the PFX is
						// encoded.
						ek.recoverKey(epki);
						Date date = ((PrivateKeyEntry) entry).getDate();
						if (date != null) {
							// Example: counter starts at T; the key first takes T and counter
							// becomes T+1, then creation date D replaces it, so the key and
							// chain[0] share D, chain[1] gets T+1 and chain[2] gets T+2.
							identifier = String.valueOf(date.getTime()).getBytes();
						}
						// The KeyProtector2 encryption is written as it is, with the alias as
						// friendly name.
						pfx.addShroudedKey(epki, alias, identifier);
						Certificate[] chain = ((PrivateKeyEntry) entry).chain;
						if (chain != null) {
							int i = 0;
							while (i < chain.length) {
								pfx.addCertificate(chain[i], alias, identifier);
								// Each certificate reserves one identifier; increase the counter
								identifier = String.valueOf(counter++).getBytes();
								++i;
							}
						}
						continue;
					}
					if (entry instanceof ShroudedKeyEntry) {
						identifier = String.valueOf(counter++).getBytes();
						KeyProtector2 ek = new KeyProtector2(password);
						byte[] encodedKey = ((ShroudedKeyEntry) entry).encodedKey;
						EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(encodedKey);
						ek.recoverKey(epki);

						pfx.addShroudedKey(epki, alias, identifier);
						Certificate[] chain = ((ShroudedKeyEntry) entry).chain;
						if (chain != null) {
							int i = 0;
							while (i < chain.length) {
								// Unlike PrivateKeyEntry chains, these certificates get no
								// friendly name; only the key carries the alias.
								pfx.addCertificate(chain[i], null, identifier);
								// Each certificate reserves one identifier; increase the counter
								identifier = String.valueOf(counter++).getBytes();
								++i;
							}
						}
						continue;
					}
					if (entry instanceof CertificateEntry) {
						identifier = String.valueOf(counter++).getBytes();
						pfx.addCertificate(((CertificateEntry) entry).certificate, alias, identifier);
						continue;
					}
					if (!(entry instanceof ImportedCertificateEntry)) {
						continue;
					}
					identifier = String.valueOf(counter++).getBytes();
					// Imported certificates are written without a friendly name, so a later load
					// derives their alias again, while CertificateEntry ones keep theirs.
					pfx.addCertificate(((ImportedCertificateEntry) entry).certificate, null, identifier);
				}
				// Any exception in the loop above or here becomes an IOException whose message is
				// strings[0] followed by the cause's message.
				pfx.protect(strings[1], password);
				pfx.encode(stream);
			} catch (Exception e) {
				throw new IOException(strings[0] + e.getMessage());
			}
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized (entries) {
			// A null stream or password leaves the current entries untouched; loading never clears
			// the table, so loaded entries merge with existing ones and replace those with equal
			// aliases.
			if (stream == null) {
				return;
			}
			if (password == null) {
				return;
			}
			// The whole stream is buffered and parsed at once; a parse failure keeps the original
			// exception as the cause.
			byte[] fileData = stream.readAllBytes();
			PFX pfx = null;
			try {
				pfx = new PFX(fileData);
			} catch (IOException e) {
				throw new IOException(strings[4], e);
			}
			// The MAC check runs before any content is read, so a wrong password fails here with
			// strings[5].
			if (!pfx.verifyMac(password)) {
				throw new IOException(strings[5]);
			}
			String[] friendlyNames = null;
			try {
				// If this fails, only the derived-alias phases below build entries.
				friendlyNames = pfx.getFriendlyNames(password);
			} catch (Exception e) {
				// no friendly names available
			}
			PrivateKeyInfo[] keyinfos = null;
			EncryptedPrivateKeyInfo[] encryptedKeyinfos = null;
			Certificate[] certs = null;
			// The fned vectors collect everything that carries some friendly name, and
			// matchedCerts collects the first certificate of each chain found for a key; later
			// phases subtract both from the full lists.
			Vector fnedCerts = new Vector(); // friendly named certs
			Vector fnedKeys = new Vector();
			Vector fnedShroudedKeys = new Vector();
			Vector matchedCerts = new Vector();
			try {
				// Full lists of every certificate, plain key and shrouded key, with or without a
				// friendly name.
				certs = pfx.getCertificates(password);
				keyinfos = pfx.getPrivateKeys(password);
				encryptedKeyinfos = pfx.getShroudedKeys(password);
			} catch (Exception e) {
				throw new IOException(strings[3] + e.getMessage());
			}
			try {
				if (friendlyNames != null) {
					int i = 0;
					while (i < friendlyNames.length) {
						PrivateKeyInfo[] fnKeyinfos = pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
						EncryptedPrivateKeyInfo[] fnEncryptedKeyinfos = pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
						Certificate[] fnCerts = pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);
						if (fnCerts != null) {
							int j = 0;
							while (j < fnCerts.length) {
								fnedCerts.add(fnCerts[j]);
								++j;
							}
						}
						if (fnKeyinfos != null) {
							int j = 0;
							while (j < fnKeyinfos.length) {
								fnedKeys.add(fnKeyinfos[j]);
								++j;
							}
						}
						if (fnEncryptedKeyinfos != null) {
							int j = 0;
							while (j < fnEncryptedKeyinfos.length) {
								fnedShroudedKeys.add(fnEncryptedKeyinfos[j]);
								++j;
							}
						}
						// For one friendly name a plain key takes priority over a shrouded key,
						// and any key over certificates, so each name yields at most one entry.
						if (fnKeyinfos != null && fnKeyinfos.length != 0) {
							// Only the first private key of a friendly name becomes an entry
							PrivateKey key = rebuildPrivateKey(fnKeyinfos[0]);
							Certificate[] chain = findSignedChain(key, certs);
							// change localKeyId to date
							byte[] identifier = pfx.getLocalKeyIdOfPrivateKey(new PrivateKeyInfo(key.getEncoded()), password);
							long counter = 0L;
							try {
								counter = Long.parseLong(new String(identifier));
							} catch (Exception e) {
								// identifier is not a date; keep the epoch
							}
							PrivateKeyEntry entry = new PrivateKeyEntry(this);
							entry.setDate(new Date(counter));
							if (chain != null) {
								entry.chain = chain.clone();
								matchedCerts.add(entry.chain[0]);
							}
							// Re-encrypted under the load password, so engineGetKey must later be
							// called with that password.
							KeyProtector2 ek = new KeyProtector2(password);
							entry.encodedKey = ek.protectWithSha3KeyTripleDes(fnKeyinfos[0]);
							entries.put(friendlyNames[i].toLowerCase(), entry);
						} else if (fnEncryptedKeyinfos != null && fnEncryptedKeyinfos.length != 0) {
							// Only the first shrouded key of a friendly name becomes an entry
							PrivateKey base = rebuildPrivateKey(new PrivateKeyInfo(fnEncryptedKeyinfos[0].decrypt(password)));
							Certificate[] chain = findSignedChain(base, pfx.getCertificates(password));
							// change localKeyId to date
							byte[] identifier = pfx.getLocalKeyIdOfShroudedKey(fnEncryptedKeyinfos[0], password);
							long counter = 0L;
							try {
								counter = Long.parseLong(new String(identifier));
							} catch (Exception e) {
								// identifier is not a date; keep the epoch
							}
							PrivateKeyEntry entry = new PrivateKeyEntry(this);
							entry.setDate(new Date(counter));
							if (chain != null) {
								entry.chain = chain.clone();
								matchedCerts.add(entry.chain[0]);
							}
							KeyProtector2 ek = new KeyProtector2(password);
							entry.encodedKey = ek.protectWithSha3KeyTripleDes(base);
							entries.put(friendlyNames[i].toLowerCase(), entry);
						} else if (fnCerts != null && fnCerts.length != 0) {
							// add friendly name entities to the entries
							CertificateEntry entry = new CertificateEntry(this);
							// When several certificates share a name, the last one returned
							// becomes the entry.
							entry.certificate = fnCerts[fnCerts.length - 1];
							entries.put(friendlyNames[i].toLowerCase(), entry);
						}
						++i;
					}
				}
			} catch (Exception e) {
				throw new IOException(strings[3] + e.getMessage());
			}
			// get other entities
			if (keyinfos != null && keyinfos.length != 0) {
				// No plain key carried a friendly name, so every plain key is handled here.
				if (fnedKeys.size() == 0) {
					// there is no friendly name or friendly name is not matched to
					// keys/certs
					int i = 0;
					while (i < keyinfos.length) {
						try {
							PrivateKeyInfo ki = keyinfos[i];
							Certificate[] chain = findSignedChain(rebuildPrivateKey(ki), certs);
							ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
							// A key for which no certificate's signature check succeeds has no
							// chain, so its entry is never put and the key is dropped.
							if (chain != null) {
								entry.chain = chain.clone();
								matchedCerts.add(entry.chain[0]);
								KeyProtector2 ek = new KeyProtector2(password);
								entry.encodedKey = ek.protectWithSha3KeyTripleDes(ki);
								// Derived alias: decimal serial number, subject name and issuer
								// name joined, then lower-cased; serial 4660, subject CN=A and
								// issuer CN=B give "4660cn=acn=b".
								String alias = new StringBuilder().append(((X509Certificate) entry.chain[0]).getSerialNumber().toString()).append(((X509Certificate) entry.chain[0]).getSubjectDN().toString()).append(((X509Certificate) entry.chain[0]).getIssuerDN().toString()).toString();
								entries.put(alias.toLowerCase(), entry);
							}
						} catch (Exception e) {
							throw new IOException(e.getMessage());
						}
						++i;
					}
				} else if (fnedKeys.size() < keyinfos.length) {
					Vector unmatchedKeys = new Vector();
					int i = 0;
					while (i < keyinfos.length) {
						unmatchedKeys.add(keyinfos[i]);
						++i;
					}
					Enumeration named = fnedKeys.elements();
					while (named.hasMoreElements()) {
						PrivateKey pk = (PrivateKey) named.nextElement();
						i = 0;
						while (i < unmatchedKeys.size()) {
							// Each named key removes at most one equal encoding; setting i to the
							// size ends the inner loop after the removal.
							if (bytesEqual(pk.getEncoded(), ((PrivateKey) unmatchedKeys.elementAt(i)).getEncoded())) {
								unmatchedKeys.remove(i);
								i = unmatchedKeys.size();
							}
							++i;
						}
					}
					if (unmatchedKeys.size() != 0) {
						i = 0;
						while (i < unmatchedKeys.size()) {
							try {
								PrivateKey key = (PrivateKey) unmatchedKeys.elementAt(i);
								key = rebuildPrivateKey(key);
								Certificate[] chain = findSignedChain(key, certs);
								ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
								if (chain != null) {
									entry.chain = chain.clone();
									matchedCerts.add(entry.chain[0]);
									KeyProtector2 ek = new KeyProtector2(password);
									entry.encodedKey = ek.protectWithSha3KeyTripleDes(key);
									String alias = new StringBuilder().append(((X509Certificate) entry.chain[0]).getSerialNumber().toString()).append(((X509Certificate) entry.chain[0]).getSubjectDN().toString()).append(((X509Certificate) entry.chain[0]).getIssuerDN().toString()).toString();
									entries.put(alias.toLowerCase(), entry);
								}
							} catch (Exception e) {
								throw new IOException(e.getMessage());
							}
							++i;
						}
					}
				}
			}
			if (encryptedKeyinfos != null && encryptedKeyinfos.length != 0) {
				// Same three cases as for plain keys, applied to the shrouded keys.
				if (fnedShroudedKeys.size() == 0) {
					// there is no friendly name or friendly name is not matched to
					// keys/certs
					int i = 0;
					while (i < encryptedKeyinfos.length) {
						try {
							PrivateKeyInfo ki = new PrivateKeyInfo(encryptedKeyinfos[i].decrypt(password));
							Certificate[] chain = findSignedChain(rebuildPrivateKey(ki), certs);
							ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
							if (chain != null) {
								entry.chain = chain.clone();
								matchedCerts.add(entry.chain[0]);
								KeyProtector2 ek = new KeyProtector2(password);
								entry.encodedKey = ek.protectWithSha3KeyTripleDes(ki);
								String alias = new StringBuilder().append(((X509Certificate) entry.chain[0]).getSerialNumber().toString()).append(((X509Certificate) entry.chain[0]).getSubjectDN().toString()).append(((X509Certificate) entry.chain[0]).getIssuerDN().toString()).toString();
								entries.put(alias.toLowerCase(), entry);
							}
						} catch (Exception e) {
							throw new IOException(e.getMessage());
						}
						++i;
					}
				} else if (fnedShroudedKeys.size() < encryptedKeyinfos.length) {
					Vector unmatchedKeys = new Vector();
					int i = 0;
					while (i < encryptedKeyinfos.length) {
						unmatchedKeys.add(encryptedKeyinfos[i]);
						++i;
					}
					Enumeration named = fnedShroudedKeys.elements();
					while (named.hasMoreElements()) {
						EncryptedPrivateKeyInfo pk = (EncryptedPrivateKeyInfo) named.nextElement();
						i = 0;
						while (i < unmatchedKeys.size()) {
							// Shrouded keys are matched by their encrypted encodings, not by the
							// decrypted keys.
							if (bytesEqual(pk.encode(), ((EncryptedPrivateKeyInfo) unmatchedKeys.elementAt(i)).encode())) {
								unmatchedKeys.remove(i);
								i = unmatchedKeys.size();
							}
							++i;
						}
					}
					if (unmatchedKeys.size() != 0) {
						i = 0;
						while (i < unmatchedKeys.size()) {
							try {
								PrivateKeyInfo pki = new PrivateKeyInfo(((EncryptedPrivateKeyInfo) unmatchedKeys.elementAt(i)).decrypt(password));
								PrivateKey key = rebuildPrivateKey(pki);
								Certificate[] chain = findSignedChain(key, certs);
								ShroudedKeyEntry entry = new ShroudedKeyEntry(this);
								if (chain != null) {
									entry.chain = chain.clone();
									matchedCerts.add(entry.chain[0]);
									KeyProtector2 ek = new KeyProtector2(password);
									entry.encodedKey = ek.protectWithSha3KeyTripleDes(key);
									String alias = new StringBuilder().append(((X509Certificate) entry.chain[0]).getSerialNumber().toString()).append(((X509Certificate) entry.chain[0]).getSubjectDN().toString()).append(((X509Certificate) entry.chain[0]).getIssuerDN().toString()).toString();
									entries.put(alias.toLowerCase(), entry);
								}
							} catch (Exception e) {
								throw new IOException(e.getMessage());
							}
							++i;
						}
					}
				}
			}
			if (certs != null && certs.length != 0) {
				// With no named certificates and no key chains, every certificate becomes an
				// ImportedCertificateEntry.
				if (fnedCerts.size() == 0 && matchedCerts.size() == 0) {
					int i = 0;
					while (i < certs.length) {
						try {
							ImportedCertificateEntry entry = new ImportedCertificateEntry(this);
							entry.certificate = certs[i];
							String alias = new StringBuilder().append(((X509Certificate) entry.certificate).getSerialNumber().toString()).append(((X509Certificate) entry.certificate).getSubjectDN().toString()).append(((X509Certificate) entry.certificate).getIssuerDN().toString()).toString();
							entries.put(alias.toLowerCase(), entry);
						} catch (Exception e) {
							throw new IOException(e.getMessage());
						}
						++i;
					}
				} else if (fnedCerts.size() < certs.length) {
					Vector unmatchedCerts = new Vector();
					int i = 0;
					while (i < certs.length) {
						unmatchedCerts.add(certs[i]);
						++i;
					}
					Enumeration named = fnedCerts.elements();
					while (named.hasMoreElements()) {
						Certificate ct = (Certificate) named.nextElement();
						i = 0;
						while (i < unmatchedCerts.size()) {
							// A certificate counts as the same only when both the serial numbers
							// and the full encodings match.
							if (((X509Certificate) ct).getSerialNumber().compareTo(((X509Certificate) unmatchedCerts.elementAt(i)).getSerialNumber()) == 0
									&& bytesEqual(ct.getEncoded(), ((X509Certificate) unmatchedCerts.elementAt(i)).getEncoded())) {
								unmatchedCerts.remove(i);
								i = unmatchedCerts.size();
							}
							++i;
						}
					}
					// Only the first certificate of each key chain is in matchedCerts, so
					// intermediate and root certificates of those chains still become imported
					// entries.
					if (matchedCerts.size() != 0) {
						Enumeration matched = matchedCerts.elements();
						while (matched.hasMoreElements()) {
							Certificate ct = (Certificate) matched.nextElement();
							i = 0;
							while (i < unmatchedCerts.size()) {
								if (((X509Certificate) ct).getSerialNumber().compareTo(((X509Certificate) unmatchedCerts.elementAt(i)).getSerialNumber()) == 0
										&& bytesEqual(ct.getEncoded(), ((X509Certificate) unmatchedCerts.elementAt(i)).getEncoded())) {
									unmatchedCerts.remove(i);
									i = unmatchedCerts.size();
								}
								++i;
							}
						}
					}
					if (unmatchedCerts.size() != 0) {
						i = 0;
						while (i < unmatchedCerts.size()) {
							ImportedCertificateEntry entry = new ImportedCertificateEntry(this);
							entry.certificate = (Certificate) unmatchedCerts.elementAt(i);
							// These aliases leave out the subject name, unlike the all-unmatched
							// branch above, so two certificates with equal serial and issuer end
							// up as one entry.
							String alias = new StringBuilder().append(((X509Certificate) entry.certificate).getSerialNumber().toString()).append(((X509Certificate) entry.certificate).getIssuerDN().toString()).toString();
							entries.put(alias.toLowerCase(), entry);
							++i;
						}
					}
				}
			}
		}
	}

	private PrivateKey rebuildPrivateKey(PrivateKey key) throws Exception {
		// Re-parses the PKCS#8 encoding through the KeyFactory that provider strings[10] offers
		// for the key's own algorithm, giving that provider's key object; it throws if the
		// provider lacks the algorithm.
		KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), strings[10]);
		PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(key.getEncoded());
		return kf.generatePrivate(keyspec);
	}

	private boolean bytesEqual(byte[] b1, byte[] b2) {
		// Element-wise comparison of two non-null arrays; arrays of unequal length differ at once.
		if (b1.length != b2.length) {
			return false;
		}
		int i = 0;
		while (i < b1.length) {
			if (b1[i] != b2[i]) {
				return false;
			}
			++i;
		}
		return true;
	}

	// This method to find the chain of the key from the certificate list
	private Certificate[] findSignedChain(PrivateKey key, Certificate[] certs) throws Exception {
		Signature sig = null;
		boolean verified = false;
		Certificate prevCert = null;
		// The signature algorithm follows from the key algorithm; a key algorithm matching none of
		// the branches leaves sig null, the calls in the try then throw, and the method returns
		// null.
		String keyAlg = key.getAlgorithm();
		int i = 0;
		// Stops at the first certificate that verifies, which becomes the chain's leaf.
		while (!verified && i < certs.length) {
			if (keyAlg.equalsIgnoreCase(strings[17]) || keyAlg.equalsIgnoreCase(strings[15])) {
				sig = Signature.getInstance(strings[14], strings[10]);
			} else if (keyAlg.equalsIgnoreCase(strings[16])) {
				sig = Signature.getInstance(strings[11], strings[10]);
			} else if (keyAlg.equalsIgnoreCase(strings[13])) {
				sig = Signature.getInstance(strings[12], strings[10]);
			}
			try {
				// Signs the challenge with the private key and verifies it with this certificate's
				// public key; only a certificate holding the matching public key verifies.
				sig.initSign(key);
				sig.update(challenge);
				byte[] signature = sig.sign();
				sig.initVerify(certs[i].getPublicKey());
				sig.update(challenge);
				verified = sig.verify(signature);
				if (verified) {
					prevCert = certs[i];
				}
			} catch (Exception e) {
				/* do nothing, check next cert */
			}
			++i;
		}
		if (!verified) {
			return null;
		}
		Certificate[] returnValue = null;
		boolean selfSigned = true;
		try {
			// A leaf that verifies under its own public key is self-signed and forms a one-element
			// chain.
			prevCert.verify(prevCert.getPublicKey());
			returnValue = new Certificate[] { prevCert };
		} catch (Exception e) {
			/* do nothing, certificate is not self-signed, continue process */
			selfSigned = false;
		}
		if (!selfSigned) {
			boolean rootReached = false;
			i = 0;
			Certificate currentCert = prevCert;
			Vector chain = new Vector();
			chain.addElement(prevCert);
			Principal issuerDN = ((X509Certificate) currentCert).getIssuerDN();
			// Searches the whole list for an issuer of currentCert: a subject equal to its issuer
			// name and a public key that verifies its signature.
			while (!rootReached && i < certs.length) {
				Principal subjectDN = ((X509Certificate) certs[i]).getSubjectDN();
				if (subjectDN.equals(issuerDN)) {
					try {
						((X509Certificate) currentCert).verify(((X509Certificate) certs[i]).getPublicKey());
						// A certificate already in the chain means a loop, so building stops with
						// the chain collected so far.
						if (!chain.isEmpty() && chain.contains(certs[i])) {
							break;
						}
						chain.addElement(certs[i]);
						currentCert = certs[i];
						issuerDN = ((X509Certificate) certs[i]).getIssuerDN();
						// subjectDN belongs to the certificate just added; if its issuer name
						// equals it, that certificate is self-issued and the walk ends.
						if (subjectDN.equals(issuerDN)) {
							rootReached = true;
						}
						i = -1;
					} catch (Exception e) {
						/*
						 * certificate[i] doesn't sign the certificate under checking, check next
						 * cert certificate[i]
						 */
					}
				}
				++i;
			}
			returnValue = new Certificate[chain.size()];
			i = 0;
			while (i < returnValue.length) {
				returnValue[i] = (Certificate) chain.elementAt(i);
				++i;
			}
			chain.removeAllElements();
		}
		return returnValue;
	}

	private boolean isValidChain(Certificate[] chain) {
		int i = 0;
		while (i < chain.length - 1) {
			if (!((X509Certificate) chain[i]).getIssuerX500Principal().equals(((X509Certificate) chain[i + 1]).getSubjectX500Principal())) {
				return false;
			}
			++i;
		}
		HashSet<Certificate> set = new HashSet<Certificate>(Arrays.asList(chain));
		return set.size() == chain.length;
	}

	static {
		// Fills the string table and the challenge once at class load; each value goes through
		// toXorChars and then xorDecode.
		String[] arrstring = new String[18];
		arrstring[0] = xorDecode(toXorChars(""));
		arrstring[1] = xorDecode(toXorChars(""));
		arrstring[2] = xorDecode(toXorChars(""));
		arrstring[3] = xorDecode(toXorChars(""));
		arrstring[4] = xorDecode(toXorChars(""));
		arrstring[5] = xorDecode(toXorChars(""));
		arrstring[6] = xorDecode(toXorChars(""));
		arrstring[7] = xorDecode(toXorChars(""));
		arrstring[8] = xorDecode(toXorChars(""));
		arrstring[9] = xorDecode(toXorChars(""));
		arrstring[10] = xorDecode(toXorChars(""));
		arrstring[11] = xorDecode(toXorChars(""));
		arrstring[12] = xorDecode(toXorChars(""));
		arrstring[13] = xorDecode(toXorChars(""));
		arrstring[14] = xorDecode(toXorChars(""));
		arrstring[15] = xorDecode(toXorChars(""));
		arrstring[16] = xorDecode(toXorChars(""));
		arrstring[17] = xorDecode(toXorChars(""));
		strings = arrstring;
		challenge = xorDecode(toXorChars("")).getBytes();
	}

	/**
	 * XORs each char with a key that repeats every five positions, chosen by position modulo 5:
	 * positions 0, 5 and 10 use 106, and position 7 uses 37. The input array is overwritten in
	 * place and the result is interned.
	 */
	private static String xorDecode(char[] input) {
		int i = 0;
		int length = input.length;
		while (i < length) {
			char encHex = input[i];
			short singleEncryptionKey;
			switch (i % 5) {
			case 0:
				singleEncryptionKey = (short) 106;
				break;
			case 1:
				singleEncryptionKey = (short) 28;
				break;
			case 2:
				singleEncryptionKey = (short) 37;
				break;
			case 3:
				singleEncryptionKey = (short) 69;
				break;
			default:
				singleEncryptionKey = (short) 38;
				break;
			}
			input[i] = (char) ((short) encHex ^ singleEncryptionKey);
			++i;
		}
		return new String(input).intern();
	}

	private static char[] toXorChars(String s) {
		// Strings of two or more characters come back as their plain char arrays; shorter ones get
		// their first char XORed with 38 first.
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 38);
		}
		return chars;
	}

	// The creation date that engineGetCreationDate reads; only private key entries are given one
	private static class Entry {
		/**
		 * Null until setDate is called; engineGetCreationDate maps null to new Date(0).
		 */
		private Date date;

		Date getDate() {
			return date;
		}

		void setDate(Date date) {
			this.date = date;
		}
	}

	// A private key set by the caller or named in a loaded PFX, protected by KeyProtector2
	private static final class PrivateKeyEntry extends Entry {
		/**
		 * An EncryptedPrivateKeyInfo encoding produced by KeyProtector2, parsed back by
		 * engineGetKey and engineStore.
		 */
		byte[] encodedKey;
		/**
		 * Leaf first; null when set without a chain or when loaded under a friendly name with no
		 * matching certificate.
		 */
		Certificate[] chain;

		PrivateKeyEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A private key of a loaded PFX without a friendly name, protected by KeyProtector2
	private static final class ShroudedKeyEntry extends Entry {
		/**
		 * An EncryptedPrivateKeyInfo encoding produced by KeyProtector2 under the load password.
		 */
		byte[] encodedKey;
		/**
		 * Never null for loaded entries, since a key without a found chain gets no entry.
		 */
		Certificate[] chain;

		ShroudedKeyEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A trusted certificate, set by the caller or named in a loaded PFX
	private static final class CertificateEntry extends Entry {
		/**
		 * The certificate returned as it is by engineGetCertificate, and compared in
		 * engineGetCertificateAlias.
		 */
		Certificate certificate;

		CertificateEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A certificate of a loaded PFX that no name or key claims
	private static final class ImportedCertificateEntry extends Entry {
		/**
		 * Always an X509Certificate when built by engineLoad, since its alias is derived from the
		 * serial number and distinguished names.
		 */
		Certificate certificate;

		ImportedCertificateEntry(PKCS12KeyStore keyStore) {
		}
	}
}
