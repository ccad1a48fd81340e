/*
 * Keeps PKCS#12 private keys in memory, each stored password-encrypted under a lower-cased alias
 * together with its certificate chain, a local key id and a creation date. engineSetKeyEntry
 * encrypts the key's encoding through encryptKey, createParameters and deriveKey, and engineGetKey
 * reverses this and rebuilds the key with a KeyFactory chosen from the decrypted algorithm
 * identifier. engineLoad parses a PFX, checks its MAC and rebuilds the entries, using
 * findCertificateChain to find and order each key's certificates. engineStore writes the entries
 * into a new PFX. Methods that change the map or do a whole load or store lock on it, but the
 * lookups do not, and certificate-only entries are never accepted.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2 extends KeyStoreSpi {

    /**
     * Built once at class load by passing each literal through prepareChars and then xorDecode,
     * and read only by index; strings[8] names both the AlgorithmParameters and the
     * SecretKeyFactory, so the derived key and its parameters match.
     */
    private static final String[] strings = {
	    /* 0: */xorDecode(prepareChars("")),
	    /* 1: */xorDecode(prepareChars("")),
	    /* 2: */xorDecode(prepareChars("")),
	    /* 3: */xorDecode(prepareChars("")),
	    /* 4: */xorDecode(prepareChars("")),
	    /* 5: */xorDecode(prepareChars("")),
	    /* 6: */xorDecode(prepareChars("")),
	    /* 7: */xorDecode(prepareChars("")),
	    /* 8: */xorDecode(prepareChars("")),
	    /* 9: */xorDecode(prepareChars("")),
	    /* 10: */xorDecode(prepareChars("")),
	    /* 11: */xorDecode(prepareChars("")),
	    /* 12: */xorDecode(prepareChars("")),
	    /* 13: */xorDecode(prepareChars("")),
	    /* 14: */xorDecode(prepareChars("")),
	    /* 15: */xorDecode(prepareChars("")),
	    /* 16: */xorDecode(prepareChars("")),
	    /* 17: */xorDecode(prepareChars("")),
	    /* 18: */xorDecode(prepareChars("")),
	    /* 19: */xorDecode(prepareChars("")),
	    /* 20: */xorDecode(prepareChars("")),
	    /* 21: */xorDecode(prepareChars("")),
	    /* 22: */xorDecode(prepareChars("")),
	    /* 23: */xorDecode(prepareChars("")),
	    /* 24: */xorDecode(prepareChars("")),
	    /* 25: */xorDecode(prepareChars("")),
	    /* 26: */xorDecode(prepareChars("")),
	    /* 27: */xorDecode(prepareChars("")),
	    /* 28: */xorDecode(prepareChars("")),
	    /* 29: */xorDecode(prepareChars("")),
	    /* 30: */xorDecode(prepareChars("")),
	    /* 31: */xorDecode(prepareChars("")),
    };

    // random used for salt generation
    private SecureRandom random;
    private static Date NO_WELL_KNOWN_DATE = new Date(0L);
    // counter used to generate the aliases
    private static volatile int aliasCount = 0;
    // mapping of aliases to the key entries
    private Map<String, Object> keys = new HashMap<>();
    // Factory for creating certificates
    private CertificateFactory certFactory = null;
    /**
     * Stays null if the static block cannot load the class, and a null value turns off the
     * certificate re-creation step in engineGetCertificateChain.
     */
    private static Class certClassV3 = null;

    static {
	try {
	    // Any exception is swallowed so that class initialisation cannot fail here.
	    certClassV3 = Class.forName(xorDecode(prepareChars("")));
	} catch (Exception e) {
	}

    }

    @Override
    public Key engineGetKey(String alias, char[] password)
	    throws NoSuchAlgorithmException, UnrecoverableKeyException {
	Key keyToReturn = null;
	EncryptedPrivateKeyInfo key;

	// Aliases are stored lower-cased, so lookups ignore case; a null alias throws
	// NullPointerException from toLowerCase.
	Object entry = keys.get(alias.toLowerCase());
	// An unknown alias returns null rather than throwing.
	if ((entry != null) && (entry instanceof KeyEntry)) {
	    key = ((KeyEntry) entry).shroudedKey;
	    if (key != null) {
		// get the encrypted data
		byte[] encrData = key.getEncryptedData();
		// get the algorithm and its parameters
		AlgorithmId algId = key.getAlgorithmId();
		// Salt and iteration count are read from the stored AlgorithmId, so decryption reuses
		// exactly the values that encryptKey chose.
		AlgorithmParameters algParams = algId.getAlgParameters();
		try {
		    // derive the secret key from the password
		    SecretKey skey = deriveKey(password);

		    // create the cipher to decrypt
		    Cipher cipher = Cipher.getInstance(algId.getName());
		    // decrypt the encrypted private key
		    cipher.init(Cipher.DECRYPT_MODE, skey, algParams);
		    // Any failure from here on, such as a padding error under a wrong password, is wrapped
		    // below as an UnrecoverableKeyException.
		    byte[] encodedKey = cipher.doFinal(encrData);

		    PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(
			    encodedKey);

		    // parse the encoded privatekey info to obtain algorithm
		    // name
		    DerValue val = new DerValue(encodedKey);
		    // Following the PKCS#8 layout, the version INTEGER is skipped and the next sequence is
		    // the AlgorithmIdentifier, whose first element is the OID that names the key
		    // algorithm.
		    DerInputStream in = val.toDerInputStream();
		    in.getInteger();
		    DerValue[] value = in.getSequence(2);
		    AlgorithmId encodedalgid = new AlgorithmId(value[0]
			    .getOID());

		    // Use JCA
		    KeyFactory f = KeyFactory.getInstance(encodedalgid
			    .getName());
		    keyToReturn = f.generatePrivate(kspec);
		} catch (Exception e) {
		    e.printStackTrace();
		    UnrecoverableKeyException uke = new UnrecoverableKeyException(
			    strings[6] + e.getMessage());
		    uke.initCause(e);
		    throw uke;
		}
	    }
	}
	return keyToReturn;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
	// The caller gets its own array, but the certificate objects are still shared with the entry.
	Certificate[] certChain = null;
	Certificate[] certChainToReturn = null;
	Object entry = keys.get(alias.toLowerCase());
	if (entry != null && entry instanceof KeyEntry) {
	    KeyEntry keyEntry = (KeyEntry) entry;
	    if (keyEntry.certificates != null) {
		certChain = keyEntry.certificates.clone();
	    }
	}
	// re-create certificates that are not instances of the loaded
	// certificate class through the certificate factory
	if (certChain != null && certFactory != null && certChain[0] != null
		&& certClassV3 != null && !certClassV3.isInstance(certChain[0])) {
	    for (int i = 0; i < certChain.length; i++) {
		if (certChain[i] != null) {
		    Certificate originalCertificate = certChain[i];
		    try {
			byte[] encodedForm = certChain[i].getEncoded();
			// Create new certificate from factory
			InputStream is = new ByteArrayInputStream(encodedForm);
			certChain[i] = certFactory.generateCertificate(is);
		    } catch (Exception e) {
			// A certificate that fails to re-encode keeps its original object, so one bad element
			// does not lose the chain.
			certChain[i] = originalCertificate;
		    }
		}
	    }
	    certChainToReturn = certChain;
	} else {
	    certChainToReturn = certChain;
	}
	return certChainToReturn;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
	Object entry = keys.get(alias.toLowerCase());
	Certificate certToReturn = null;
	if (entry == null) {
	    return null;
	}
	if (entry instanceof KeyEntry) {
	    if (((KeyEntry) entry).certificates == null) {
		return null;
	    }
	    // Index 0 is the key's own certificate, because findCertificateChain and callers of
	    // engineSetKeyEntry put it first.
	    certToReturn = ((KeyEntry) entry).certificates[0];
	}
	return certToReturn;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
	Object entry = keys.get(alias.toLowerCase());
	Date creationDateToReturn = null;
	if (entry != null && entry instanceof KeyEntry) {
	    creationDateToReturn = ((KeyEntry) entry).creationDate;
	}
	// An unknown alias gives null, while a key entry with no date gives the epoch; entries added
	// through engineSetKeyEntry never get a creationDate, so they always report the epoch.
	return (creationDateToReturn != null || entry == null) ? creationDateToReturn
		: new Date(0L);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
	    Certificate[] chain) throws KeyStoreException {

	// Writers lock the map so that a store or load never sees a half-written entry.
	synchronized (keys) {
	    try {

		// create the keyentry object
		KeyEntry entry = new KeyEntry(this);
		// PKCS12 does not support storing of secret keys
		if (!(key instanceof PrivateKey)) {
		    // This and every other exception in the block is caught below and wrapped again with
		    // the prefix strings[16].
		    throw new KeyStoreException(strings[12]);
		}
		// Only two encoding format names are accepted, and a null format throws
		// NullPointerException, which is wrapped the same way.
		if (key.getFormat().equals(strings[15])
			|| key.getFormat().equals(strings[14])) {
		    // first encrypt the private key data
		    entry.shroudedKey = encryptKey(key.getEncoded(), password);
		} else {
		    throw new KeyStoreException(strings[11]);
		}
		if (chain != null) {
		    if (chain.length > 1) {
			// A chain of one certificate is not checked; longer chains must link each issuer to
			// the next subject and contain no duplicates.
			if (!isValidChain(chain)) {
			    throw new KeyStoreException(strings[13]);
			}
		    }
		    // Copied so that later changes to the caller's array do not reach the stored entry.
		    entry.certificates = chain.clone();
		}
		// set the localKeyID attribute
		byte[] localKeyID = (strings[1] + new Date().getTime())
			.getBytes(strings[4]);
		entry.localKeyId = localKeyID;
		// put the alias entry
		keys.put(alias.toLowerCase(), entry);
	    } catch (Exception e) {
		KeyStoreException kse = new KeyStoreException(strings[16] + e);
		kse.initCause(e);
		throw kse;
	    }
	}
    }

    /*
     * Encrypt the private key data with a password based cipher
     */
    private EncryptedPrivateKeyInfo encryptKey(byte[] plainKey, char[] password)
	    throws IOException, NoSuchAlgorithmException,
	    UnrecoverableKeyException {
	EncryptedPrivateKeyInfo encrInfo = null;
	try {
	    // create AlgorithmParameters
	    AlgorithmParameters algParams = createParameters(strings[8]);
	    // derive the secret key from the password
	    SecretKey skey = deriveKey(password);
	    // create the cipher
	    Cipher cipher = Cipher.getInstance(strings[9]);
	    // initialize the cipher
	    cipher.init(Cipher.ENCRYPT_MODE, skey, algParams);
	    // The resulting identifier pairs a fixed OID with the encoded salt and iteration count,
	    // which engineGetKey later reads back.
	    byte[] encrKey = cipher.doFinal(plainKey);
	    AlgorithmId algId = new AlgorithmId(
		    PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID,
		    algParams.getEncoded());
	    encrInfo = new EncryptedPrivateKeyInfo(algId, encrKey);
	} catch (Exception e) {
	    UnrecoverableKeyException uke = new UnrecoverableKeyException(
		    strings[10] + e.getMessage());
	    uke.initCause(e);
	    throw uke;
	}
	return encrInfo;
    }

    /*
     * Create the algorithm parameters
     */
    private AlgorithmParameters createParameters(String algo)
	    throws IOException {
	AlgorithmParameters algParams = null;
	// Each call draws a fresh 20-byte salt with 1024 iterations, so encrypting the same key twice
	// with the same password gives different ciphertexts.
	PBEParameterSpec pbeSpec = new PBEParameterSpec(generateSalt(), 1024);
	try {
	    // create the algorithm parameters
	    algParams = AlgorithmParameters.getInstance(algo);
	    algParams.init(pbeSpec);
	} catch (Exception e) {
	    IOException ioe = new IOException(strings[5] + e.getMessage());
	    ioe.initCause(e);
	    throw ioe;
	}
	return algParams;
    }

    /*
     * Generate salt for Password Integrity and Privacy Protection.
     */
    private byte[] generateSalt() {
	// generateSeed returns a new array of the requested length, replacing this one; the
	// SecureRandom is created on first use and then kept for this instance.
	byte[] salt = new byte[20];
	if (random == null) {
	    random = new SecureRandom();
	}
	salt = random.generateSeed(salt.length);
	return salt;
    }

    /*
     * Derive the secret key from the password
     */
    private SecretKey deriveKey(char[] password) throws IOException {
	SecretKey skey = null;
	try {
	    // The spec carries only the password, because salt and iteration count reach the cipher
	    // through the parameters passed to init.
	    PBEKeySpec pbeSpec = new PBEKeySpec(password);
	    SecretKeyFactory skeyFactory = SecretKeyFactory
		    .getInstance(strings[8]);
	    skey = skeyFactory.generateSecret(pbeSpec);
	} catch (Exception e) {
	    IOException ioe = new IOException(strings[7] + e.getMessage());
	    ioe.initCause(e);
	    throw ioe;
	}

	return skey;
    }

    /*
     * Check if the certificate chain is valid
     */
    private boolean isValidChain(Certificate[] certChain) {
	// For a chain such as leaf, intermediate, root, it checks that the leaf's issuer equals the
	// intermediate's subject, then that the intermediate's issuer equals the root's subject; a
	// certificate that is not X.509 throws ClassCastException, which the caller wraps.
	for (int i = 0; i < certChain.length - 1; i++) {
	    if (!((X509Certificate) certChain[i]).getIssuerX500Principal()
		    .equals(
			    ((X509Certificate) certChain[i + 1])
				    .getSubjectX500Principal())) {
		return (false);
	    }
	}
	// see if there are only unique certificates in the chain
	int c = new HashSet(Arrays.asList(certChain)).size();
	return (c == certChain.length);

    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
	    Certificate[] chain) throws KeyStoreException {
	// Keys in pre-encoded form are always refused.
	throw new KeyStoreException(strings[31]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
	    throws KeyStoreException {
	// Both branches throw and nothing is stored; only the message differs, depending on whether
	// the alias already holds a key.
	Object entry = keys.get(alias.toLowerCase());
	if (entry != null && entry instanceof KeyEntry) {
	    throw new KeyStoreException(strings[18]);
	} else {
	    throw new KeyStoreException(strings[17]);
	}
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {

	synchronized (keys) {
	    // Removing an alias that is not present does nothing.
	    keys.remove(alias.toLowerCase());
	}
    }

    @Override
    public Enumeration engineAliases() {
	// Returns the lower-cased aliases; the enumeration reads the live key set, so changing the map
	// while iterating can throw ConcurrentModificationException.
	return (Collections.enumeration(keys.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
	return keys.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize() {
	return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
	boolean returnValue = false;
	Object entry = keys.get(alias.toLowerCase());
	if (entry != null && entry instanceof KeyEntry) {
	    returnValue = true;
	}
	return returnValue;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
	// No certificate-only entries can exist, so the answer is always false.
	return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
	Enumeration e = Collections.enumeration(keys.keySet());
	String alias = null;
	boolean found = false;
	String currentAlias = null;
	Object entry = null;

	// A linear scan that stops at the first alias whose first certificate equals cert; if several
	// entries share it, HashMap order decides which alias is returned.
	while (!found && e.hasMoreElements()) {
	    currentAlias = (String) e.nextElement();
	    entry = keys.get(currentAlias);
	    if (entry instanceof KeyEntry) {
		if ((((KeyEntry) entry).certificates != null)
			&& ((KeyEntry) entry).certificates[0].equals(cert)) {
		    alias = currentAlias;
		    found = true;
		}
	    }
	}
	return alias;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
	    throws IOException, NoSuchAlgorithmException, CertificateException {
	synchronized (keys) {
	    if (password == null) {
		// Thrown outside the try block, so it reaches the caller as IllegalArgumentException
		// rather than as IOException.
		throw new IllegalArgumentException(strings[20]);
	    }
	    try {
		PFX outputPFX = new PFX();
		Enumeration e = Collections.enumeration(keys.keySet());
		String alias = null;
		Certificate[] certChain;

		while (e.hasMoreElements()) {
		    alias = (String) e.nextElement();
		    Object entry = keys.get(alias);
		    if (entry instanceof KeyEntry) {
			// The key and each certificate in its chain are tagged with the same alias and
			// localKeyId, which is how engineLoad later pairs them.
			outputPFX.addShroudedKey(((KeyEntry) entry).shroudedKey,
				alias, ((KeyEntry) entry).localKeyId);
			certChain = ((KeyEntry) entry).certificates;
			if (certChain != null) {
			    for (int i = 0; i < certChain.length; i++) {
				outputPFX.addCertificate(certChain[i], alias,
					((KeyEntry) entry).localKeyId);
			    }
			}
		    }
		}
		// Protection is applied before encoding, so the bytes written to the stream already carry
		// it.
		outputPFX.protect(strings[22], password);
		outputPFX.encode(stream);
	    } catch (Exception e) {
		// Only the message of the cause is kept; the cause itself is not chained.
		throw new IOException(strings[21] + e.getMessage());
	    }
	}
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
	    throws IOException, NoSuchAlgorithmException, CertificateException {
	synchronized (keys) {
	    if (stream == null || password == null) {
		// A null stream or password returns without changing anything; a load never clears the
		// map, so loaded entries are merged with existing ones.
		return;
	    }

	    // Reads to the end of the stream and leaves the stream open.
	    byte[] data = stream.readAllBytes();

	    PFX pfx = null;

	    try {
		pfx = new PFX(data);
	    } catch (IOException ex) {
		throw new IOException(strings[3], ex);
	    }

	    // Check the integrity
	    if (!pfx.verifyMac(password)) {
		// The MAC is checked before any key is decrypted, so a wrong password stops the load here.
		throw new IOException(strings[2]);
	    }

	    EncryptedPrivateKeyInfo[] shroudedKeys = null;
	    try {
		shroudedKeys = pfx.getShroudedKeys(password);
	    } catch (Exception e) {
		throw new IOException(strings[0] + e.getMessage());
	    }

	    if (shroudedKeys != null) {
		try {
		    for (int i = 0; i < shroudedKeys.length; i++) {
			KeyEntry entry = new KeyEntry(this);
			entry.shroudedKey = shroudedKeys[i];
			entry.localKeyId = pfx.getLocalKeyIdOfShroudedKey(
				entry.shroudedKey, password);
			String localKeyIdString = new String(entry.localKeyId,
				strings[4]);
			Date time = null;
			// With the expected prefix, the text after the fifth character becomes the date; for
			// example "…12345" gives new Date(12345), and any parse failure or missing prefix
			// falls back to the epoch.
			if (localKeyIdString.startsWith(strings[1])) {
			    try {
				time = new Date(Long.parseLong(localKeyIdString
					.substring(5)));
			    } catch (Exception e) {
				time = null;
			    }
			}
			if (time == null) {
			    time = new Date(0L);
			}
			entry.creationDate = time;
			Certificate[] chain = findCertificateChain(
				entry.shroudedKey, entry.localKeyId, password,
				pfx);
			if (chain != null) {
			    entry.certificates = chain.clone();
			}
			String name = pfx.getFriendlyNameOfShroudedKey(
				entry.shroudedKey, password);
			// Without a friendly name the alias is a counter value, or, when there is a chain,
			// serial, subject and issuer joined together, so serial 42 with subject CN=A and
			// issuer CN=B becomes "42cn=acn=b" after lower-casing.
			if (name == null) {
			    if (entry.certificates == null) {
				// no certificate chain, so use an internal
				// count
				name = nextAlias();
			    } else {
				// use the concatenation of serial number,
				// subject and issuer name
				name = ((X509Certificate) entry.certificates[0])
					.getSerialNumber().toString()
					+ ((X509Certificate) entry.certificates[0])
						.getSubjectDN().toString()
					+ ((X509Certificate) entry.certificates[0])
						.getIssuerDN().toString();
			    }
			}
			// A key whose alias matches an earlier one overwrites it.
			keys.put(name.toLowerCase(), entry);
		    }
		} catch (Exception e) {
		    // A failure stops the load partway, and entries already put stay in the map.
		    throw new IOException(strings[0] + e.getMessage());
		}
	    }
	}
    }

    private PrivateKey reloadPrivateKey(PrivateKey key) throws Exception {
	PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(key.getEncoded());
	// Rebuilding the key with the provider strings[19] lets the Signature objects from that same
	// provider accept it.
	KeyFactory kfac = KeyFactory.getInstance(key.getAlgorithm(), strings[19]);
	return kfac.generatePrivate(kspec);
    }

    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo key,
	    byte[] id, char[] password, PFX pfx) throws Exception {

	Certificate goodCert = null;
	// Only certificates that share the key's local key id are candidates.
	Certificate[] unorderedchain = pfx.getCertificatesByLocalKeyId(
		password, id);
	if (unorderedchain != null) {
	    PrivateKey privKey = reloadPrivateKey(new PrivateKeyInfo(
		    key.decrypt(password)));
	    String alg = privKey.getAlgorithm();
	    // Each candidate is tested by signing the fixed message strings[28] with the private key
	    // and verifying it with the candidate's public key; the first one that verifies is the
	    // key's own certificate.
	    for (int i = 0; i < unorderedchain.length; i++) {
		Signature sig = null;
		if ((alg.equalsIgnoreCase(strings[25]))
			|| (alg.equalsIgnoreCase(strings[23]))) {
		    sig = Signature.getInstance(strings[24], strings[19]);
		} else if (alg.equalsIgnoreCase(strings[26])) {
		    sig = Signature.getInstance(strings[27], strings[19]);
		} else if (alg.equalsIgnoreCase(strings[29])) {
		    sig = Signature.getInstance(strings[30], strings[19]);
		} else {
		    // An unsupported key algorithm ends the search with no certificate, so the method
		    // returns null.
		    break; // no signature to match a certificate with this key
		}
		sig.initSign(privKey);
		sig.update(strings[28].getBytes());
		byte[] signature = sig.sign();
		sig.initVerify(unorderedchain[i].getPublicKey());
		sig.update(strings[28].getBytes());
		if (sig.verify(signature)) {
		    goodCert = unorderedchain[i];
		    break;
		}
	    }
	}
	Certificate[] chain = null;
	if (goodCert != null) {
	    try {
		// If the certificate verifies with its own public key it is self-signed, and the chain is
		// that certificate alone.
		goodCert.verify(goodCert.getPublicKey());
		chain = new Certificate[1];
		chain[0] = goodCert;
		return chain;
	    } catch (Exception e) {
		// Certificate is not self signed, so build order chain
		boolean isChainOrdered = false;
		Certificate currentCert = goodCert;
		LinkedList<Certificate> orderedChain = new LinkedList<Certificate>();
		orderedChain.add(goodCert);
		// Look for next certificate in chain
		Principal issuer = ((X509Certificate) currentCert)
			.getIssuerDN();
		// Each match restarts the scan through i = -1; for candidates root, leaf, mid with leaf
		// found, mid matches the leaf's issuer and is added, then root matches mid's issuer and
		// ends the scan, giving leaf, mid, root.
		for (int i = 0; !isChainOrdered
			&& i < unorderedchain.length; i++) {
		    Principal subject = ((X509Certificate) unorderedchain[i])
			    .getSubjectDN();
		    boolean match = subject.equals(issuer);
		    if (match) {
			// Meeting a certificate that is already in the list stops the loop, so an issuer cycle
			// cannot loop forever.
			if (!orderedChain.isEmpty()
				&& orderedChain.contains(unorderedchain[i])) {
			    break;
			}
			orderedChain.add(unorderedchain[i]);
			issuer = ((X509Certificate) unorderedchain[i])
				.getIssuerDN();
			// A self-issued certificate is taken as the end of the chain.
			if (subject.equals(issuer)) {
			    isChainOrdered = true; // last certificate
			}
			i = -1;
		    }
		}
		// Create certificate chain
		chain = new Certificate[orderedChain.size()];
		for (int i = 0; i < chain.length; i++) {
		    chain[i] = orderedChain.get(i);
		}
		orderedChain.clear();
	    }
	}
	return chain;
    }

    private String nextAlias() {
	// The counter is static, so every instance shares it and aliases keep counting up across
	// loads: 1, 2, 3 and so on.
	aliasCount++;
	return String.valueOf(aliasCount);
    }

    private static char[] prepareChars(String raw) {
	char[] chars = raw.toCharArray();
	// A single-character input has its character XORed with 0x46 before the main pass.
	if (chars.length < 2) {
	    chars[0] = (char) (chars[0] ^ 0x46);
	}
	return chars;
    }

    private static String xorDecode(char[] chs) {
	int len = chs.length;
	for (int i = 0; i < len; i++) {
	    // The XOR constant depends on the position modulo 5; for example position 7 gives 7 % 5 =
	    // 2, so that character is XORed with 0x14.
	    switch (i % 5) {
	    case 0:
		chs[i] = (char) (chs[i] ^ 0x6a);
		break;
	    case 1:
		chs[i] = (char) (chs[i] ^ 0x47);
		break;
	    case 2:
		chs[i] = (char) (chs[i] ^ 0x14);
		break;
	    case 3:
		chs[i] = (char) (chs[i] ^ 0x63);
		break;
	    default:
		chs[i] = (char) (chs[i] ^ 0x46);
		break;
	    }
	}
	// Interning returns the canonical instance of the result string.
	return (new String(chs)).intern();
    }

    // A shrouded private key with its certificate chain and local key id
    private static final class KeyEntry {
	/**
	 * The private key in encrypted PKCS#8 form; it is decrypted only in engineGetKey.
	 */
	EncryptedPrivateKeyInfo shroudedKey;
	Certificate[] certificates;
	/**
	 * Ties the key to its certificates inside a PFX and holds the time used for the creation date.
	 */
	byte[] localKeyId;
	/**
	 * Set only by engineLoad; null otherwise, which engineGetCreationDate reports as the epoch.
	 */
	Date creationDate;

	/**
	 * The store argument is accepted but not kept.
	 */
	KeyEntry(PKCS12KeyStoreV2 keyStore) {
	}
    }
}
