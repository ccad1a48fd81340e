/*
 * Collects bytes written to the stream in memory and, on flush, parses them as a serialized
 * keystore image and passes the resulting binary records to RACF.putRecords. The constructor
 * checks and encodes the owner and data set name and copies the password, and the write methods
 * only append to the in-memory buffer. flush checks a header of format name, magic number and
 * version, and reads the counted entries, turning each into a record in a second buffer. It then
 * verifies a password-seeded digest over the data read and calls storeRecords. close stops further
 * use but does not store pending data.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * RACFOutputStream writes data to a RACF keyring. It uses an internal buffer
 * to store the written data, and performs all of the RACF stores on a flush.
 */
public class RACFOutputStream extends OutputStream {

    /**
     * Compared by flush with the int read from the stream header; any other value makes flush
     * throw before any entry is read.
     */
    private static final int MAGIC_NUMBER = -825308465;

    /**
     * Expected first object in the buffered stream; flush compares it with the format string it
     * reads, after the magic number and version match.
     */
    private static final String formatName;

    /**
     * Only version 1 streams are accepted by flush.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Holds every byte written since construction or the last successful parse in flush; it is
     * reset only after all entries and the checksum have been read.
     */
    ByteArrayOutputStream buffer = null;

    /**
     * Charset used to turn the owner, the data set name and each record's owner and label into
     * bytes.
     */
    private static String charsetName;

    /**
     * Becomes true only as the last step of the constructor and false on close; the write methods
     * and flush throw an IOException while it is false.
     */
    private boolean open = false;

    /**
     * Upper-cased owner, or an empty string when none was given; ownerBytes holds its encoded
     * form.
     */
    private String owner = null;
    private String dataSetName = null;
    /**
     * Encoded once in the constructor and reused by every storeRecords call.
     */
    private byte[] ownerBytes = null;
    private byte[] dataSetNameBytes = null;
    /**
     * Private copy of the caller's password, or a built-in default when null was passed; it seeds
     * the checksum digest and unlocks private keys.
     */
    private char[] password = null;

    private static final int DEFAULT_FLAG = 0x01;

    /**
     * Upper limit on the data set name length, checked in chars before encoding.
     */
    private static final int MAX_NAME_LENGTH = 237;
    /**
     * Upper limit on the owner length, checked after upper-casing.
     */
    private static final int MAX_OWNER_LENGTH = 8;

    // Debug
    private static String debugSource;
    /**
     * Null when tracing is off; every trace call is guarded by a null check so tracing adds no
     * work in that case.
     */
    private static Debug debug;
    private static String debugClassName;

    /**
     * Table of 47 strings used as traced method names, exception messages and digest parameters,
     * referred to by index throughout the class.
     */
    private static final String[] _S;

    static {
        // All strings are built at class load through unscramble, so each is interned and shared.
        formatName = unscramble(toScrambledChars(""));
        _S = new String[] {
            /* 0 */ unscramble(toScrambledChars("")),
            /* 1 */ unscramble(toScrambledChars("")),
            /* 2 */ unscramble(toScrambledChars("")),
            /* 3 */ unscramble(toScrambledChars("")),
            /* 4 */ unscramble(toScrambledChars("")),
            /* 5 */ unscramble(toScrambledChars("")),
            /* 6 */ unscramble(toScrambledChars("")),
            /* 7 */ unscramble(toScrambledChars("")),
            /* 8 */ unscramble(toScrambledChars("")),
            /* 9 */ unscramble(toScrambledChars("")),
            /* 10 */ unscramble(toScrambledChars("")),
            /* 11 */ unscramble(toScrambledChars("")),
            /* 12 */ unscramble(toScrambledChars("")),
            /* 13 */ unscramble(toScrambledChars("")),
            /* 14 */ unscramble(toScrambledChars("")),
            /* 15 */ unscramble(toScrambledChars("")),
            /* 16 */ unscramble(toScrambledChars("")),
            /* 17 */ unscramble(toScrambledChars("")),
            /* 18 */ unscramble(toScrambledChars("")),
            /* 19 */ unscramble(toScrambledChars("")),
            /* 20 */ unscramble(toScrambledChars("")),
            /* 21 */ unscramble(toScrambledChars("")),
            /* 22 */ unscramble(toScrambledChars("")),
            /* 23 */ unscramble(toScrambledChars("")),
            /* 24 */ unscramble(toScrambledChars("")),
            /* 25 */ unscramble(toScrambledChars("")),
            /* 26 */ unscramble(toScrambledChars("")),
            /* 27 */ unscramble(toScrambledChars("")),
            /* 28 */ unscramble(toScrambledChars("")),
            /* 29 */ unscramble(toScrambledChars("")),
            /* 30 */ unscramble(toScrambledChars("")),
            /* 31 */ unscramble(toScrambledChars("")),
            /* 32 */ unscramble(toScrambledChars("")),
            /* 33 */ unscramble(toScrambledChars("")),
            /* 34 */ unscramble(toScrambledChars("")),
            /* 35 */ unscramble(toScrambledChars("")),
            /* 36 */ unscramble(toScrambledChars("")),
            /* 37 */ unscramble(toScrambledChars("")),
            /* 38 */ unscramble(toScrambledChars("")),
            /* 39 */ unscramble(toScrambledChars("")),
            /* 40 */ unscramble(toScrambledChars("")),
            /* 41 */ unscramble(toScrambledChars("")),
            /* 42 */ unscramble(toScrambledChars("")),
            /* 43 */ unscramble(toScrambledChars("")),
            /* 44 */ unscramble(toScrambledChars("")),
            /* 45 */ unscramble(toScrambledChars("")),
            /* 46 */ unscramble(toScrambledChars(""))
        };
        // Set before debug is obtained, so the constructor can always encode names with it.
        charsetName = unscramble(toScrambledChars(""));
        debugSource = unscramble(toScrambledChars(""));
        debug = Debug.getInstance(unscramble(toScrambledChars("")));
        debugClassName = unscramble(toScrambledChars(""));
    }

    /**
     * Rejects a null, empty or over-long data set name before doing anything else, so a failed
     * construction allocates no buffer and leaves open false. The owner is upper-cased before its
     * length check, which matters because upper-casing can lengthen a string: an owner of seven
     * chars ending in "ß" becomes eight chars and still passes, while one of eight such chars
     * becomes nine and is rejected.
     */
    public RACFOutputStream(String owner, String dataSetName, char[] password) throws IOException {
    	if (debug != null) {
        	Object[] parms = { owner, dataSetName, password };
            debug.entry(16384L, debugClassName, _S[39], parms);
        }


        if (dataSetName == null) {
        	IllegalArgumentException e = new IllegalArgumentException(_S[40]);
        	if (debug != null) {
            	debug.exception(16384L, debugClassName, _S[39], e);
                debug.exit(16384L, debugClassName, _S[39]);
            }
        	throw e;
        }

        if (dataSetName.length() < 1) {
        	IllegalArgumentException e = new IllegalArgumentException(_S[45]);
        	if (debug != null) {
            	debug.exception(16384L, debugClassName, _S[39], e);
                debug.exit(16384L, debugClassName, _S[39]);
            }
        	throw e;
        }

        if (dataSetName.length() > MAX_NAME_LENGTH) {
        	IllegalArgumentException e = new IllegalArgumentException(_S[44]);
        	if (debug != null) {
            	debug.exception(16384L, debugClassName, _S[39], e);
                debug.exit(16384L, debugClassName, _S[39]);
            }
        	throw e;
        }
        // A new String is stored so the field never aliases the argument object.
        this.dataSetName = new String(dataSetName);

        if (password == null) {
        	this.password = _S[41].toCharArray();
        }
        else {
        	// Cloned so the caller may clear its own array afterwards without affecting the digest
        	// or key recovery done later in flush.
        	this.password = password.clone();
        }

        if (owner == null) {
        	this.owner = new String(""); //$NON-NLS-1$
        }
        else {
        	this.owner = new String(owner.toUpperCase());
        }

        if (this.owner.length()>MAX_OWNER_LENGTH) {
        	IllegalArgumentException e = new IllegalArgumentException(_S[42]);
        	if (debug != null) {
            	debug.exception(16384L, debugClassName, _S[39], e);
                debug.exit(16384L, debugClassName, _S[39]);
            }
        	throw e;
        }

        // convert the Strings to byte arrays
        try {
            // Encoding failure is reported as an IOException with the cause kept, so callers see
            // only IOException from the constructor.
            this.ownerBytes = this.owner.getBytes(charsetName);
            this.dataSetNameBytes = this.dataSetName.getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e) {
            IOException ioException = new IOException(_S[43] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[39], e);
                debug.exception(16384L, debugClassName, _S[39], ioException);
                debug.exit(16384L, debugClassName, _S[39]);
            }
            throw ioException;
        }

        // The buffer is created only after all checks pass; writes before this point are
        // impossible because open is still false.
        buffer = new ByteArrayOutputStream();
        open = true;

        if (debug != null) debug.exit(16384L, debugClassName, _S[39]);
    }

    /**
     * Appends one byte to the in-memory buffer; nothing reaches the keyring until flush.
     */
    @Override
    public void write(int b) throws IOException {

        if (debug != null) {
        	Object[] parms = { b };
            debug.entry(16384L, debugClassName, _S[30], parms);
        }

        if (!open) {
            IOException e = new IOException(_S[21]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[30], e);
                debug.exit(16384L, debugClassName, _S[30]);
            }
            throw e;
        }

        buffer.write(b);

        if (debug != null) debug.exit(16384L, debugClassName, _S[30]);
    }

    /**
     * When tracing is on, the whole array is hex-dumped for the trace entry, even though only the
     * buffer append follows.
     */
    @Override
    public void write(byte[] b) throws IOException {

        if (debug != null) {
        	HexDumpEncoder hd = new HexDumpEncoder();
            String s = null==b ? "" : hd.encodeBuffer(b); //$NON-NLS-1$
            Object[] parms = { s };
            debug.entry(16384L, debugClassName, _S[30], parms);
        }

        if (!open) {
            IOException e = new IOException(_S[21]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[30], e);
                debug.exit(16384L, debugClassName, _S[30]);
            }
            throw e;
        }

        buffer.write(b);

        if (debug != null) debug.exit(16384L, debugClassName, _S[30]);
    }

    /**
     * Tracing dumps the whole array, not just the offset and length slice; the slice alone is
     * appended to the buffer.
     */
    @Override
    public void write(byte[] b, int offset, int length) throws IOException {

        if (debug != null) {
        	HexDumpEncoder hd = new HexDumpEncoder();
            String s = null==b ? "" : hd.encodeBuffer(b); //$NON-NLS-1$
            Object[] parms = { s, offset, length };
            debug.entry(16384L, debugClassName, _S[30], parms);
        }

        if (!open) {
            IOException e = new IOException(_S[21]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[30], e);
                debug.exit(16384L, debugClassName, _S[30]);
            }
            throw e;
        }

        buffer.write(b, offset, length);

        if (debug != null) debug.exit(16384L, debugClassName, _S[30]);
    }

    /**
     * Safe to call repeatedly: only the first call closes the buffer. Bytes written since the last
     * flush are not stored, because close does not call flush.
     */
    @Override
    public void close() throws IOException {

        if (debug != null) debug.entry(16384L, debugClassName, _S[46]);

        if (open) {
            open = false;
            if (buffer != null) buffer.close();
        }

        if (debug != null) debug.exit(16384L, debugClassName, _S[46]);
    }

    /**
     * Parses the buffered bytes and stores the records they describe. If any step throws, the
     * buffer keeps its bytes, so a later flush parses the same data again. Once parsing and the
     * checksum succeed, the buffer is cleared before storeRecords runs, so a failure inside
     * storeRecords loses the buffered data.
     */
    @Override
    public void flush() throws IOException {

        if (debug != null) debug.entry(16384L, debugClassName, _S[26]);

        if (!open) {
            IOException e = new IOException(_S[21]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            throw e;
        }

        if (buffer == null) {
            IOException e = new IOException(_S[22]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            throw e;
        }

        // If the buffer is empty, then just exit.
        if (buffer.size() == 0) {
            if (debug != null) {
                debug.text(16384L, debugClassName, _S[26], _S[24]);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            return;
        }

        // toByteArray copies the buffer, so later resets do not affect the stream being parsed.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());

        int magic = 0;
        int version = 0;
        int trustedCertsToLoad = 0;
        int privateKeysToLoad = 0;
        String format = null;
        ObjectInputStream ois = null;

    	// Before actually writing to the keyring, let's get the data into the
    	// data structure from the buffered input.

        MessageDigest md = null;
        try {
            // The digest is created and seeded with the password before reading starts, so every
            // byte read through the DigestInputStream below is added after the password bytes.
            md = createDigest(this.password);
        }
        catch (NoSuchAlgorithmException e) {
            IOException ioException = new IOException(_S[25] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exception(16384L, debugClassName, _S[26], ioException);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            throw ioException;
        }
        try {
            DigestInputStream digestInputStream = new DigestInputStream(bais, md);
            // The ObjectInputStream constructor reads the serialization header at once, which is
            // why its failure is caught here rather than at the first readObject.
            ois = new ObjectInputStream(digestInputStream);
        }
        catch (Exception e) {
            IOException ioException = new IOException(_S[20] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exception(16384L, debugClassName, _S[26], ioException);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            throw ioException;
        }
        try {
            // Header order is fixed: format string, magic number, version, trusted certificate
            // count, private key count. Any read or cast failure becomes one IOException.
            format = (String) ois.readObject();
            magic = ois.readInt();
            version = ois.readInt();
            trustedCertsToLoad = ois.readInt();
            privateKeysToLoad = ois.readInt();
        }
        catch (Exception e) {
            IOException ioException = new IOException(_S[29] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exception(16384L, debugClassName, _S[26], ioException);
                debug.exit(16384L, debugClassName, _S[26]);
            }
            throw ioException;
        }
        // Example: a header with 3 trusted certificates and 2 private keys gives 5 entries;
        // indexes 0 to 2 go to writeEntry and indexes 3 and 4 to writeEntryWithCerts.
        int numberOfEntries = trustedCertsToLoad + privateKeysToLoad;

        // Because of short-circuit evaluation, the format string is compared only when both the
        // magic number and the version match.
        if ((magic != MAGIC_NUMBER) || (version != FORMAT_VERSION) || (!format.equals(formatName))) {
            IOException e = new IOException(_S[28]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[26], e);
                debug.exit(16384L, debugClassName, _S[26]);
            }
        	throw e;
        }
        // Records are built in this separate buffer; baos is what storeRecords finally hands on,
        // while buffer is only the input.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // certs holds the certificates already written; chain collects the
        // further chain certificates that still have to be written.
        Vector certs = new Vector();
        // Deduplication against certs happens later, in writeChainCerts, so the same certificate
        // may appear many times here.
        Vector chain = new Vector();
        for (int i = 0; i < numberOfEntries; i++) {
            if (debug != null) debug.text(16384L, debugClassName, _S[26], _S[23] + i + ""); //$NON-NLS-1$
            Object entry = null;
            try {
                entry = ois.readObject();
            }
            catch (Exception e) {
                IOException ioException = new IOException(_S[19] + e.getMessage(), e);
                if (debug != null) {
                    debug.exception(16384L, debugClassName, _S[26], e);
                    debug.exception(16384L, debugClassName, _S[26], ioException);
                    debug.exit(16384L, debugClassName, _S[26]);
                }
                throw ioException;
            }
            // The first trustedCertsToLoad entries only produce owner and label records; all later
            // entries produce certificate records, and private key entries also produce the key.
            if (i < trustedCertsToLoad) {
                writeEntry(entry, dos);
            }
            else {
                writeEntryWithCerts(entry, dos, certs, chain);
            }
        }

    	// The hash is not checked if no password is set or if the keystore
    	// is empty.
        if ((password != null) && (numberOfEntries != 0)) {
            // The digest is finished before the stored checksum is read with readFully, so those
            // trailing bytes are not part of the value compared.
            byte[] cksum = md.digest();
            byte[] cksum2 = new byte[cksum.length]; // This is the checksum read from the stream.
            ois.readFully(cksum2);
            // Compares byte by byte and throws on the first difference; cksum2 has the same length
            // as the digest output, so the loop covers every byte read.
            for (int i = 0; i < cksum.length; i++) {
                if (cksum[i] != cksum2[i]) {
                    IOException e = new IOException(_S[27]);
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, _S[26], e);
                        debug.exit(16384L, debugClassName, _S[26]);
                    }
                    throw e;
                }
            }
        }

        // Cleared only after every entry and the checksum were read, so the next write starts a
        // new stream image.
        buffer.reset();

        // Write out the other chain certificates and store all of the records.
        storeRecords(baos, trustedCertsToLoad, privateKeysToLoad + writeChainCerts(dos, certs, chain));

        if (debug != null) debug.exit(16384L, debugClassName, _S[26]);
    }

    /**
     * Writes a record with the certificate owner and label of an entry.
     */
    private void writeEntry(Object entry, DataOutputStream dos) throws IOException {

        // Writes a type 0 record carrying only the certificate owner and the alias as label; no
        // certificate or key bytes go into it.
        if (debug != null) {
        	Object[] parms = { entry, dos };
            debug.entry(16384L, debugClassName, _S[38], parms);
        }

        String certOwner = null;
        String label = null;
        // Either entry class is accepted, since both carry certOwner and alias; any other object
        // read from the stream makes flush fail.
        if (entry instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF trustedCertEntry = (TrustedCertEntryRACF) entry;
            certOwner = trustedCertEntry.certOwner;
            label = trustedCertEntry.alias;
        }
        else if (entry instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF privateKeyEntry = (PrivateKeyEntryRACF) entry;
            certOwner = privateKeyEntry.certOwner;
            label = privateKeyEntry.alias;
        }
        else {
            IOException e = new IOException(_S[14]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[38], e);
                debug.exit(16384L, debugClassName, _S[38]);
            }
            throw e;
        }

        writeRecord(dos, 0, certOwner, label, null, null);

        if (debug != null) debug.exit(16384L, debugClassName, _S[38]);
    }

    /**
     * Writes a record with the certificate of an entry and, for a private
     * key entry, the decrypted key.
     */
    private void writeEntryWithCerts(Object entry, DataOutputStream dos, Vector certs, Vector chain) throws IOException {

        // Writes one record per entry: trusted entries as RACF_CERTAUTH with their certificate,
        // and private key entries as RACF_PERSONAL with the first chain certificate and the
        // recovered key encoding.
        if (debug != null) {
        	Object[] parms = { entry, dos, certs, chain };
            debug.entry(16384L, debugClassName, _S[11], parms);
        }

        String label = null;
        Certificate cert = null;
        Certificate[] certChain = null;
        byte[] unwrappedKey = null;

        int type = 0;
        // Stays 1 for trusted entries, so the chain loop below adds nothing for them.
        int chainLength = 1;

        if (entry instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF trustedCertEntry = (TrustedCertEntryRACF) entry;
            type = RACF.RACF_CERTAUTH;
            label = trustedCertEntry.alias;
            cert = trustedCertEntry.cert;
        }
        else if (entry instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF privateKeyEntry = (PrivateKeyEntryRACF) entry;
            type = RACF.RACF_PERSONAL;
            label = privateKeyEntry.alias;
            chainLength = privateKeyEntry.chain.length;
            // Element 0 is the certificate written with the key; this assumes the entry's chain
            // has at least one element.
            cert = privateKeyEntry.chain[0];
            certChain = privateKeyEntry.chain;
            // The key is recovered with this stream's password, so a password that differs from
            // the one used to protect the key fails here with an IOException.
            unwrappedKey = decryptPrivateKey(privateKeyEntry.protectedKey);
        }
        else {
            IOException e = new IOException(_S[14]);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[11], e);
                debug.exit(16384L, debugClassName, _S[11]);
            }
            throw e;
        }
        byte[] encodedCert;
        try {
            encodedCert = cert.getEncoded();
        }
        catch (CertificateEncodingException e) {
            IOException ioException = new IOException(_S[12] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[11], e);
                debug.exception(16384L, debugClassName, _S[11], ioException);
                debug.exit(16384L, debugClassName, _S[11]);
            }
            throw ioException;
        }
        // Only the certificate written in this record is added, so writeChainCerts can skip chain
        // certificates already written as an entry's own certificate.
        certs.add(cert);
        // Collect any further chain certificates; they are written later
        // by writeChainCerts.
        for (int i = 1; i < chainLength; i++) {
            // Elements 1 and up are collected for writeChainCerts; example: a chain of 3 adds
            // elements 1 and 2.
            chain.add(certChain[i]);
        }

        writeRecord(dos, type, null, label, encodedCert, unwrappedKey);

        if (debug != null) debug.exit(16384L, debugClassName, _S[13]);
    }


    /**
     * Unwraps an encrypted private key info with KeyProtector2 and returns the key's encoded form,
     * which writeRecord stores as the key bytes. Both recovery failures are wrapped in IOException
     * so flush reports a single exception type.
     */
    private byte[] decryptPrivateKey(byte[] protectedPrivateKey) throws IOException {

        if (debug != null) debug.entry(16384L, debugClassName, _S[16], protectedPrivateKey);

        Key key = null;
        byte[] encodedKey = null;
        KeyProtector2 kp = new KeyProtector2(this.password);
        try {
            key = kp.recoverKey(new EncryptedPrivateKeyInfo(protectedPrivateKey));
        }
        catch (UnrecoverableKeyException e) {
            IOException ioException = new IOException(_S[17] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[16], e);
                debug.exception(16384L, debugClassName, _S[16], ioException);
                debug.exit(16384L, debugClassName, _S[16]);
            }
            throw ioException;
        }
        catch (NoSuchAlgorithmException e) {
            IOException ioException = new IOException(_S[18] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[16], e);
                debug.exception(16384L, debugClassName, _S[16], ioException);
                debug.exit(16384L, debugClassName, _S[16]);
            }
            throw ioException;
        }
        encodedKey = key.getEncoded();

        if (debug != null) debug.exit(16384L, debugClassName, _S[16], encodedKey);

        return encodedKey;
    }

    /**
     * Writes each collected chain certificate that is not already in certs as a RACF_CERTAUTH
     * record with no owner or label, and adds it to certs so later duplicates are skipped.
     * contains uses equals, so equal certificates from different chains are written once. Example:
     * chain = [A, B, A] with certs = [L] writes A and B and returns 2.
     */
    private int writeChainCerts(DataOutputStream dos, Vector certs, Vector chain) throws IOException {

        if (debug != null) {
        	Object[] parms = { dos, certs, chain };
            debug.entry(16384L, debugClassName, _S[15], parms);
        }

        int count = 0;
        for (int i = 0;i < chain.size(); i++) {
            if (!certs.contains(chain.elementAt(i))) {
                count++;
                certs.add(chain.elementAt(i));
                byte[] encodedCert = null;
                try {
                    encodedCert = ((Certificate) chain.elementAt(i)).getEncoded();
                }
                catch (CertificateEncodingException e) {
                    IOException ioException = new IOException(_S[12] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(16384L, debugClassName, _S[15], e);
                        debug.exception(16384L, debugClassName, _S[15], ioException);
                        debug.exit(16384L, debugClassName, _S[15]);
                    }
                    throw ioException;
                }
                writeRecord(dos, RACF.RACF_CERTAUTH, null, null, encodedCert, null);
            }
        }

        if (debug != null) debug.exit(16384L, debugClassName, _S[15], count);

        return count;
    }


    /**
     * Record layout: five big-endian ints (type, owner length, label length, certificate length,
     * key length), then the owner, label, certificate and key bytes in that order, each present
     * only when its length is above zero. Example: no owner, a 5-char label, an 800-byte
     * certificate and no key give 20 + 5 + 800 = 825 bytes.
     */
    private void writeRecord(DataOutputStream dos, int type, String certificateOwner, String label, byte[] encodedCert, byte[] unwrappedKey) throws IOException {

        if (debug != null) {
        	Object[] parms = { dos, type, certificateOwner, label, encodedCert, unwrappedKey };
            debug.entry(16384L, debugClassName, _S[8], parms);
        }

        // Owner and label lengths are char counts, and exactly that many encoded bytes are
        // written, so the stated length matches the bytes only while charsetName encodes each char
        // as one byte.
        int lenCertOwner = (certificateOwner==null ? 0 : certificateOwner.length());
        int lenLabel = (label==null ? 0 : label.length());
        int lenEncodedCert = (encodedCert==null ? 0 : encodedCert.length);
        int lenUnwrappedKey = (unwrappedKey==null ? 0 : unwrappedKey.length);

        if (debug != null) {
            debug.text(
                16384L, debugClassName, _S[8],
                _S[7] + label + _S[0] + type + _S[3] + certificateOwner + _S[2] + lenCertOwner + _S[5] + lenLabel + _S[4] + lenEncodedCert + _S[1] + lenUnwrappedKey + ""
            );
        }

        // DataOutputStream writes each int as four bytes, high byte first, so the header is always
        // 20 bytes.
        dos.writeInt(type);
        dos.writeInt(lenCertOwner);
        dos.writeInt(lenLabel);
        dos.writeInt(lenEncodedCert);
        dos.writeInt(lenUnwrappedKey);

        if (lenCertOwner > 0) {
        	try {
        		// Unlike the other wrappers in this class, this IOException does not keep the
        		// encoding exception as its cause; only its message is copied.
        		dos.write(certificateOwner.getBytes(charsetName), 0, certificateOwner.length());
        	}
            catch (UnsupportedEncodingException e) {
                IOException ioException = new IOException(_S[9] + certificateOwner + _S[6] + e.getMessage());
                if (debug != null) {
                    debug.exception(16384L, debugClassName, _S[8], e);
                    debug.exception(16384L, debugClassName, _S[8], ioException);
                    debug.exit(16384L, debugClassName, _S[8]);
                }
                throw ioException;
            }
        }
        if (lenLabel > 0) {
            try {
                dos.write(label.getBytes(charsetName), 0, label.length());
            }
            catch (UnsupportedEncodingException e) {
                IOException ioException = new IOException(_S[10] + label + _S[6] + e.getMessage());
                if (debug != null) {
                    debug.exception(16384L, debugClassName, _S[8], e);
                    debug.exception(16384L, debugClassName, _S[8], ioException);
                    debug.exit(16384L, debugClassName, _S[8]);
                }
                throw ioException;
            }
        }
        if (lenEncodedCert > 0) {
            // Certificate and key arrays are written whole, matching the lengths already put in
            // the header.
            dos.write(encodedCert, 0, encodedCert.length);
        }
        if (lenUnwrappedKey > 0) {
            dos.write(unwrappedKey, 0, lenUnwrappedKey);
        }

        if (debug != null) debug.exit(16384L, debugClassName, _S[8]);
    }

    /**
     * Write the buffer contents to the RACF keyring. This method also calls
     * the putRecords method.
     */
    private void storeRecords(ByteArrayOutputStream baos, int newTrustedCertsToLoad, int newPrivateKeysToLoad) throws IOException {

        if (debug != null) {
        	Object[] parms = { baos, newTrustedCertsToLoad, newPrivateKeysToLoad };
            debug.entry(16384L, debugClassName, _S[37], parms);
        }

        RACFResults result = new RACFResults();
        RACF racf = new RACF();
        if (debug != null) racf.setDebug(true);
        try {
            // Any exception from putRecords, checked or not, is wrapped in an IOException with the
            // cause kept.
            racf.putRecords(result, ownerBytes, dataSetNameBytes, newTrustedCertsToLoad, newPrivateKeysToLoad, baos.toByteArray());
        }
        catch (Exception e) {
            IOException ioException = new IOException(_S[36]+ e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, debugClassName, _S[37], e);
                debug.exception(16384L, debugClassName, _S[37], ioException);
                debug.exit(16384L, debugClassName, _S[37]);
            }
            throw ioException;
        }
        // Called after putRecords returns normally, on the same RACFResults object that was passed
        // in.
        result.checkResults();

        if (debug != null) debug.exit(16384L, debugClassName, _S[37]);
    }

    /**
     * Builds a digest seeded with the password and a fixed string; flush then feeds the whole
     * stream through it. The named provider is tried first, and when that provider is missing any
     * provider offering the algorithm is used. An encoding failure surfaces from flush as an
     * IOException, since UnsupportedEncodingException is one.
     */
    private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        if (debug != null) debug.entry(16384L, debugClassName, _S[35], password);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(_S[34], _S[31]);
        }
        catch (NoSuchProviderException e) {
            // Try letting Java choose the provider.
            md = MessageDigest.getInstance(_S[34]);
        }

        // Each char becomes two bytes, high byte first; example: a char with value 0x0041 gives
        // 0x00 then 0x41, so a 6-char password gives 12 bytes.
        byte[] passwd = new byte[password.length*2];
        for (int i = 0, j = 0; i < password.length; i++) {
            passwd[j++] = (byte)(password[i] >> 8);
            passwd[j++] = (byte) password[i];
        }
        md.update(passwd);
        // The byte copy of the password is zeroed as soon as the digest has absorbed it.
        for (int i = 0; i < passwd.length; i++) {
            passwd[i] = 0x00;
        }
        // The fixed string is added after the password bytes, so the seed differs if the order is
        // changed.
        md.update(_S[32].getBytes(_S[33]));

        if (debug != null) debug.exit(16384L, debugClassName, _S[35], md);

        return md;
    }

/**
 * Returns the chars of the input; for an input shorter than two chars it first XORs the first char
 * with 0x3f. The result is then handed to unscramble.
 */
private static char[] toScrambledChars(String in) {
	char[] out = in.toCharArray();
	if(out.length < 2) out[0]^=0x3f;
	return out;
}

/**
 * XORs each char in place with a five-value key that repeats by position; example: index 7 uses
 * consts[7 % 5], the third value. The array passed in is changed, and the result is interned so
 * equal strings share one instance.
 */
private static String unscramble(char[] s) {
	final char[] out = s;
	final char[] consts = {0x0d, 0x58, 0x27, 0x40, 0x3f};
	final int len = out.length;
	for(int i = 0; i < len; i++) {
		out[i]^=consts[i%5];
	}
	return (new String(out)).intern();
}
}
