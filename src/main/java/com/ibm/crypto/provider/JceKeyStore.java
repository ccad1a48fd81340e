/*
 * Holds keys and certificates in an in-memory table keyed by alias, and reads and writes that
 * table in a binary keystore format whose integrity is checked with a digest seeded by the
 * password. There are three kinds of entry: a private key stored as encrypted PKCS#8 bytes with an
 * optional certificate chain, any other key stored as a SealedObject, and a certificate entry.
 * Every getter looks up the alias and then branches on the class of the entry it finds.
 * engineStore writes a header (magic, version, count), then one tagged record per entry, then the
 * digest. engineLoad reads the same layout back and compares the digest when a password is given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

public final class JceKeyStore extends KeyStoreSpi {

    /**
     * Value that engineStore writes as the header; engineLoad also accepts LEGACY_MAGIC in its
     * place.
     */
    private static final int MAGIC = 0xCECECECE;

    private static final int LEGACY_MAGIC = 0xFEEDFEED;

    /**
     * Version 1 files have no certificate type before each certificate, so loading uses one
     * factory for all of them.
     */
    private static final int VERSION_1 = 0x1;

    /**
     * Version 2 writes a certificate type before each certificate; engineStore always writes this
     * version.
     */
    private static final int VERSION_2 = 0x2;

    /**
     * Maps each alias to an EncryptedKeyEntry, SealedKeyEntry or CertificateEntry2. It is also the
     * lock held by every method that changes entries, and by load and store.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Messages and algorithm and provider names used below are looked up by index in this table,
     * which is built once when the class loads.
     */
    private static final String[] strings;
    static {
        // Decodes the XOR-obfuscated string table
        String[] strs = new String[20];
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // The XOR key depends on the position modulo 5, so it repeats every five characters; for
        // example, character 7 uses the same key as character 2.
        for (int s = 0; s < strs.length; s++) {
            char[] chars = encoded[s].toCharArray();
            int l = chars.length;
            for (int i=0; i<l; i++)
                chars[i] ^= (i % 5 == 0? 0xf :
                        (i % 5 == 1? 0x23 :
                        (i % 5 == 2? 0x7a :
                        (i % 5 == 3? 0x21 : 0x4a))));
            strs[s] = new String(chars).intern();
        }
        strings = strs;
    }

    public JceKeyStore() {
    }

    /**
     * Returns null both for an unknown alias and for a certificate entry. Any other entry is
     * treated as a key, and the password goes only to KeyProtector2, which recovers or unseals the
     * key. Because there are just three entry classes, an entry that is not an EncryptedKeyEntry
     * here must be a SealedKeyEntry.
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        // Every lookup lowercases the alias, so "MyKey" and "mykey" reach the same entry.
        Object entry = entries.get(alias.toLowerCase());

        if((entry == null) || (entry instanceof CertificateEntry2))
            return null;

        KeyProtector2 keyProtector = new KeyProtector2(password);

        if(entry instanceof EncryptedKeyEntry) {
            EncryptedPrivateKeyInfo encrInfo;
            try {
                // The stored bytes are parsed again on every call. Bytes that do not parse, such
                // as raw bytes added through the byte-array engineSetKeyEntry, are reported as an
                // UnrecoverableKeyException.
                encrInfo = new EncryptedPrivateKeyInfo(((EncryptedKeyEntry) entry).encryptedKey);
            } catch(IOException ioe) {
                throw new UnrecoverableKeyException(strings[17]);
            }
            key = keyProtector.recoverKey(encrInfo);
        } else
            key = keyProtector.unsealKey(((SealedKeyEntry) entry).sealedKey);

        return key;
    }

    /**
     * Returns a copy of the chain array, so callers cannot replace the stored elements. The result
     * is null for certificate entries, for sealed keys and for key entries set without a chain.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;

        Object entry = entries.get(alias.toLowerCase());
        if((entry instanceof EncryptedKeyEntry) && (((EncryptedKeyEntry) entry).certificateChain != null))
            chain = ((EncryptedKeyEntry) entry).certificateChain.clone();

        return chain;
    }

    /**
     * A certificate entry gives its own certificate and a key entry gives element 0 of its chain.
     * A sealed key, or a chain that is null or empty, gives null.
     */
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = null;

        Object entry = entries.get(alias.toLowerCase());
        if(entry != null) {
            if(entry instanceof CertificateEntry2)
                cert = ((CertificateEntry2) entry).certificate;

            else if(entry instanceof EncryptedKeyEntry && (((EncryptedKeyEntry) entry).certificateChain != null 
                    && ((EncryptedKeyEntry) entry).certificateChain.length > 0))
                cert = ((EncryptedKeyEntry) entry).certificateChain[0];
        }

        return cert;
    }

    /**
     * Each branch returns a new Date, so a caller who changes the returned value does not change
     * the stored date.
     */
    public Date engineGetCreationDate(String alias) {
        Date date = null;

        Object entry = entries.get(alias.toLowerCase());
        if(entry != null) {
            if(entry instanceof CertificateEntry2)
                date = new Date(((CertificateEntry2) entry).creationDate.getTime());
            else if(entry instanceof EncryptedKeyEntry)
                date  = new Date(((EncryptedKeyEntry) entry).creationDate.getTime());
            else
                date = new Date(((SealedKeyEntry) entry).creationDate.getTime());
        }

        return date;
    }

    /**
     * Private keys become EncryptedKeyEntry and every other key becomes SealedKeyEntry. Either one
     * replaces whatever the alias held before, including a certificate entry. Any failure,
     * including a rejected key class, is rethrown as a KeyStoreException that carries only the
     * message of the original exception.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized(entries) {
            try {
                KeyProtector2 keyProtector = new KeyProtector2(password);

                if(key instanceof PrivateKey) {
                    // A private key is refused when its class name contains string-table entry 16.
                    if (key.getClass().getName().indexOf(strings[16]) >= 0)
                        throw new KeyStoreException(strings[15]);
                    EncryptedKeyEntry keyEntry = new EncryptedKeyEntry(this);
                    keyEntry.creationDate = new Date();
                    keyEntry.encryptedKey = keyProtector.protectWithMd5TripleDes((PrivateKey) key);

                    if(chain != null)
                        keyEntry.certificateChain = chain.clone();

                    entries.put(alias.toLowerCase(), keyEntry);
                } else {
                    SealedKeyEntry keyEntry = new SealedKeyEntry(this);
                    keyEntry.creationDate = new Date();
                    keyEntry.sealedKey = keyProtector.sealKey(key);
                    entries.put(alias.toLowerCase(), keyEntry);
                }
            } catch(Exception e) {
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    /**
     * The bytes are stored as they are (cloned) and are not checked here. They are parsed only
     * when engineGetKey builds an EncryptedPrivateKeyInfo from them.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        synchronized(entries) {
            EncryptedKeyEntry keyEntry = new EncryptedKeyEntry(this);
            keyEntry.creationDate = new Date();
            keyEntry.encryptedKey = key.clone();
            
            if(chain != null)
                keyEntry.certificateChain = chain.clone();

            entries.put(alias.toLowerCase(), keyEntry);
        }
    }

    /**
     * A certificate may replace another certificate entry but never a key entry of either kind;
     * the checks come before anything is put in the table.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        synchronized(entries) {
            Object entry = entries.get(alias.toLowerCase());
            if(entry != null) {
                if(entry instanceof EncryptedKeyEntry)
                    throw new KeyStoreException(strings[18]);

                else if(entry instanceof SealedKeyEntry) {
                    throw new KeyStoreException(strings[19]);
                }
            }

            CertificateEntry2 certEntry = new CertificateEntry2(this);
            certEntry.certificate = cert;
            certEntry.creationDate = new Date();
            entries.put(alias.toLowerCase(), certEntry);
        }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized(entries) {
            entries.remove(alias.toLowerCase());
        }
    }

    /**
     * Enumerates the table keys directly, in the order of the Hashtable.
     */
    public Enumeration engineAliases() {
        return entries.keys();
    }

    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias.toLowerCase());
    }

    public int engineSize() {
        return entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        boolean result = false;

        Object entry = entries.get(alias.toLowerCase());
        if(entry != null)
            result = ((entry instanceof EncryptedKeyEntry) || (entry instanceof SealedKeyEntry));

        return result;
    }

    public boolean engineIsCertificateEntry(String alias) {
        boolean result = false;

        Object entry = entries.get(alias.toLowerCase());
        if(entry != null)
            result = (entry instanceof CertificateEntry2);

        return result;
    }

    /**
     * Scans every alias and returns the first whose certificate equals cert, in the order of the
     * Hashtable. A key entry is compared through chain element 0 only, and sealed keys are
     * skipped.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        String alias = null;

        Enumeration elements = entries.keys();
        while (elements.hasMoreElements()) {
            String currentAlias = (String) elements.nextElement();
            Object entry = entries.get(currentAlias);
            Certificate currentCert = null;

            if(entry instanceof CertificateEntry2)
                currentCert = ((CertificateEntry2) entry).certificate;
            else if(entry instanceof EncryptedKeyEntry && (((EncryptedKeyEntry) entry).certificateChain != null)
                    && ((EncryptedKeyEntry) entry).certificateChain.length > 0)
                currentCert  = ((EncryptedKeyEntry) entry).certificateChain[0];
            else
                continue;

            if(currentCert.equals(cert)) {
                alias = currentAlias;
                break;
            }
        }

        return alias;
    }

    /**
     * Every byte goes through a DigestOutputStream whose digest already holds the password and a
     * fixed string, so the digest written at the end covers the password, the header and every
     * record. A null password is refused because the digest could not be seeded without it.
     */
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized(entries) {
            if(password == null)
                throw new IllegalArgumentException(strings[0]);

            MessageDigest dig = createPasswordDigest(password);
            DataOutputStream dataOut = new DataOutputStream(new DigestOutputStream(stream, dig));

            dataOut.writeInt(MAGIC);
            dataOut.writeInt(VERSION_2);
            // The count comes before the records, and engineLoad reads exactly this many records
            // before it expects the digest.
            dataOut.writeInt(entries.size());

            Enumeration elements = entries.keys();
            while(elements.hasMoreElements()) {
                String alias = (String) elements.nextElement();
                Object entry = entries.get(alias);

                if(entry instanceof EncryptedKeyEntry) {
                    EncryptedKeyEntry keyEntry = (EncryptedKeyEntry) entry;

                    // Tag 1 record: alias, creation time in milliseconds, key length and key
                    // bytes, chain count, and then the type, length and encoded bytes of each
                    // certificate.
                    dataOut.writeInt(1);
                    dataOut.writeUTF(alias);
                    dataOut.writeLong(keyEntry.creationDate.getTime());
                    dataOut.writeInt(keyEntry.encryptedKey.length);
                    dataOut.write(keyEntry.encryptedKey);

                    // A null chain is written as zero certificates, so after a reload it becomes
                    // an empty array rather than null.
                    int nbrChain = (keyEntry.certificateChain == null) ? 0 : keyEntry.certificateChain.length;
                    dataOut.writeInt(nbrChain);

                    for(int i = 0; i < nbrChain; i++) {
                        byte[] bEncoded = keyEntry.certificateChain[i].getEncoded();

                        dataOut.writeUTF(keyEntry.certificateChain[i].getType());
                        dataOut.writeInt(bEncoded.length);
                        dataOut.write(bEncoded);
                    }
                } else if(entry instanceof CertificateEntry2) {
                    // Tag 2 record: alias, creation time, then the type, length and encoded bytes
                    // of one certificate.
                    dataOut.writeInt(2);
                    dataOut.writeUTF(alias);
                    dataOut.writeLong(((CertificateEntry2) entry).creationDate.getTime());
                    byte[] bEncoded = ((CertificateEntry2) entry).certificate.getEncoded();
                    dataOut.writeUTF(((CertificateEntry2) entry).certificate.getType());
                    dataOut.writeInt(bEncoded.length);
                    dataOut.write(bEncoded);
                } else {
                    // Tag 3 record: alias, creation time, then the SealedObject written with Java
                    // serialization.
                    dataOut.writeInt(3);
                    dataOut.writeUTF(alias);
                    dataOut.writeLong(((SealedKeyEntry) entry).creationDate.getTime());
                    // A new ObjectOutputStream is opened for each sealed entry and writes its own
                    // stream header, which engineLoad reads with a new ObjectInputStream for each
                    // entry.
                    ObjectOutputStream out2 = new ObjectOutputStream(dataOut);
                    out2.writeObject(((SealedKeyEntry) entry).sealedKey);
                }
            }

            // digest() returns the hash of everything written so far and resets the digest.
            // engineLoad reads back exactly as many bytes as the digest produces.
            dataOut.write(dig.digest());
            dataOut.flush();
        }
    }

    /**
     * Replaces the table with the records in the stream. With a null stream it returns at once and
     * keeps the current entries. With a null password the stream is read without a digest and the
     * trailing digest bytes are never read.
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized(entries) {
            MessageDigest dig = null;
            CertificateFactory certFact = null;
            Hashtable cFactories = null;

            DataInputStream dataIn;

            if(stream == null)
                return;

            if(password != null) {
                dig = createPasswordDigest(password);
                dataIn = new DataInputStream(new DigestInputStream(stream, dig));
            } else
                dataIn = new DataInputStream(stream);

            int magic = dataIn.readInt();
            int version = dataIn.readInt();

            // Magic and version are checked separately, so either magic value is accepted with
            // either version.
            if((magic != MAGIC && magic != LEGACY_MAGIC) || (version != VERSION_1 && version != VERSION_2))
                throw new IOException(strings[12]);

            // Version 1 uses one factory of the type at string-table entry 7 for every
            // certificate. It first asks for the provider at entry 2 and falls back to any
            // provider if that one is not installed.
            if(version == VERSION_1) {
                try {
                    certFact = CertificateFactory.getInstance(strings[7], strings[2]);
                } catch(NoSuchProviderException e) {
                    certFact = CertificateFactory.getInstance(strings[7]);
                }
            } else
                cFactories = new Hashtable(3);

            // The table is cleared only after the header has passed its checks. An error in a
            // later record leaves only the records read up to that point.
            entries.clear();
            int nbrEntries = dataIn.readInt();

            for(int i = 0; i < nbrEntries; i++) {
                int entryType = dataIn.readInt();

                if(entryType == 1) {
                    EncryptedKeyEntry keyEntry = new EncryptedKeyEntry(this);
                    String alias = dataIn.readUTF();

                    keyEntry.creationDate = new Date(dataIn.readLong());

                    try {
                        // The lengths read from the stream size these arrays. If a length is too
                        // large to allocate, the OutOfMemoryError is turned into an IOException so
                        // that a damaged file fails like any other bad input.
                        keyEntry.encryptedKey = new byte[dataIn.readInt()];
                    } catch(OutOfMemoryError e) {
                        throw new IOException(strings[10]);
                    }
                    dataIn.readFully(keyEntry.encryptedKey);

                    try {
                        keyEntry.certificateChain = new Certificate[dataIn.readInt()];
                    } catch(OutOfMemoryError e) {
                        throw new IOException(strings[14]);
                    }

                    for(int j = 0; j < keyEntry.certificateChain.length; j++) {
                        if(version == VERSION_2) {
                            String certType = dataIn.readUTF();

                            // Factories are kept for each certificate type, so a chain of three
                            // certificates of one type creates only one factory.
                            if(cFactories.containsKey(certType))
                                certFact = (CertificateFactory) cFactories.get(certType);
                            else {
                                try {
                                    certFact = CertificateFactory.getInstance(certType, strings[2]);
                                } catch(NoSuchProviderException e) {
                                    certFact = CertificateFactory.getInstance(certType);
                                }

                                cFactories.put(certType, certFact);
                            }
                        }

                        byte[] bEncoded;

                        try {
                            bEncoded = new byte[dataIn.readInt()];
                        } catch(OutOfMemoryError e) {
                            throw new IOException(strings[11]);
                        }

                        dataIn.readFully(bEncoded);
                        ByteArrayInputStream bais = new ByteArrayInputStream(bEncoded);
                        // Each certificate is decoded from its own byte array, so a factory never
                        // reads past the length stored for that certificate.
                        keyEntry.certificateChain[j] = certFact.generateCertificate(bais);
                        bais.close();
                    }

                    entries.put(alias, keyEntry);
                } else if(entryType == 2) {
                    CertificateEntry2 certEntry = new CertificateEntry2(this);
                    String alias = dataIn.readUTF();
                    certEntry.creationDate = new Date(dataIn.readLong());

                    if(version == VERSION_2) {
                        String certType = dataIn.readUTF();

                        if(cFactories.containsKey(certType))
                            certFact = (CertificateFactory) cFactories.get(certType);
                        else {
                            try {
                                certFact = CertificateFactory.getInstance(certType, strings[2]);
                            } catch(NoSuchProviderException e) {
                                certFact = CertificateFactory.getInstance(certType);
                            }

                            cFactories.put(certType, certFact);
                        }
                    }

                    byte[] bEncoded;
                    try {
                        bEncoded = new byte[dataIn.readInt()];
                    } catch(OutOfMemoryError e) {
                        throw new IOException(strings[11]);
                    }

                    dataIn.readFully(bEncoded);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bEncoded);
                    certEntry.certificate = certFact.generateCertificate(bais);
                    bais.close();

                    entries.put(alias, certEntry);
                } else if(entryType == 3) {
                    SealedKeyEntry keyEntry = new SealedKeyEntry(this);
                    String alias = dataIn.readUTF();

                    keyEntry.creationDate = new Date(dataIn.readLong());

                    // A new ObjectInputStream is opened for each record to match the one stream
                    // header written for that record. Its filter admits only the classes listed in
                    // checkSealedKeyInput.
                    ObjectInputStream ois = new ObjectInputStream(dataIn);
                    ois.setObjectInputFilter(JceKeyStore::checkSealedKeyInput);
                    try {
                        keyEntry.sealedKey = (SealedObject) ois.readObject();
                    } catch(ClassNotFoundException e) {
                        throw new IOException(e.getMessage());
                    }

                    entries.put(alias, keyEntry);
                } else
                    throw new IOException(strings[9]);
            }

            // The digest is taken before the stored digest bytes are read, so those bytes are not
            // part of the hash they are compared against. A mismatch throws an IOException whose
            // cause is an UnrecoverableKeyException.
            if(password != null) {
                byte[] computed = dig.digest();
                byte[] actual = new byte[computed.length];
                dataIn.readFully(actual);

                for(int i = 0; i < computed.length; i++) {
                    if(computed[i] != actual[i]) {
                        UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[13]);
                        IOException ke = new IOException(strings[8]);
                        ke.initCause(uke);
                        throw ke;
                    }
                }
            }
        }
    }

    /**
     * Filter for sealed-key records that admits only byte arrays, Strings and SealedObject or its
     * subclasses, and rejects every other class. When serialClass is null the check concerns
     * limits such as depth or references rather than a class, so the result is UNDECIDED.
     */
    private static ObjectInputFilter.Status checkSealedKeyInput(ObjectInputFilter.FilterInfo info) {
        Class clazz = info.serialClass();
        if(clazz == null)
            return ObjectInputFilter.Status.UNDECIDED;
        if(clazz == byte[].class || clazz == String.class || SealedObject.class.isAssignableFrom(clazz))
            return ObjectInputFilter.Status.ALLOWED;
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Builds the digest that engineStore and engineLoad use, already seeded with the password and
     * a fixed string, so both sides start from the same state. The algorithm is string-table entry
     * 3, asked first of the provider at entry 2. If that provider lacks the algorithm, the
     * provider at entry 5 is tried; if that fails too, NoSuchAlgorithmException is thrown. If the
     * first provider is not installed at all, any provider is used.
     */
    private MessageDigest createPasswordDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest dig = null;

        try {
            dig = MessageDigest.getInstance(strings[3], strings[2]);
        } catch(NoSuchAlgorithmException e1) {
            try {
                dig = MessageDigest.getInstance(strings[3], strings[5]);
            } catch(NoSuchProviderException e2) {
                throw new NoSuchAlgorithmException(strings[1]);
            }
        } catch(NoSuchProviderException e) {
                dig = MessageDigest.getInstance(strings[3]);
        }

        // Each char becomes two bytes, high byte first; for example 'A' (0x0041) gives 0x00 then
        // 0x41.
        byte[] passwdBytes = new byte[password.length * 2];
        for(int i = 0, j = 0; i < password.length; i++) {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }

        dig.update(passwdBytes);

        // The byte copy of the password is zeroed once it has been fed to the digest.
        for(int i = 0; i < passwdBytes.length; i++)
            passwdBytes[i] = 0;

        // The fixed string is encoded with the charset named at string-table entry 4 and hashed
        // after the password bytes.
        dig.update(strings[6].getBytes(strings[4]));

        return dig;
    }

    // A private key, protected by KeyProtector2 as an EncryptedPrivateKeyInfo, with its certificate chain
    private static final class EncryptedKeyEntry {
        Date creationDate;
        /**
         * DER bytes that engineStore writes after their length and that engineGetKey parses on
         * each call.
         */
        byte[] encryptedKey;
        /**
         * Null when the key was set without a chain; after a store and load it becomes an empty
         * array.
         */
        Certificate[] certificateChain;

        EncryptedKeyEntry(JceKeyStore keyStore) {
        }
    }

    // Any other key, sealed by KeyProtector2
    private static final class SealedKeyEntry {
        Date creationDate;
        /**
         * Written as a serialized Java object in tag 3 records and read back through the class
         * filter.
         */
        SealedObject sealedKey;

        SealedKeyEntry(JceKeyStore keyStore) {
        }
    }

    // A trusted certificate
    private static final class CertificateEntry2 {
        Date creationDate;
        /**
         * Compared with equals in engineGetCertificateAlias and written using its getEncoded
         * bytes.
         */
        Certificate certificate;

        CertificateEntry2(JceKeyStore keyStore) {
        }
    }
}
