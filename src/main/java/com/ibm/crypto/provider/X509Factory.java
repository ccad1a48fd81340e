/*
 * Turns encoded input streams into X.509 certificates, CRLs and certificate paths for the
 * java.security.cert CertificateFactorySpi interface. Each engine method first makes the stream
 * support mark/reset, buffering it fully if needed. It then checks for a PEM text block with
 * hasPemHeader and decodes it with decodePemBody, or parses binary DER directly. The collection
 * methods fall back to PKCS#7 SignedData when the first item doesn't parse. Single certificates
 * and the static intern methods share two soft-memory caches keyed by encoded bytes, so equal
 * encodings map to one object, and paths are built reflectively from a class named in the string
 * table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.Cache;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {
    private static final String[] stringTable;
    public static final String BEGIN_CERT;
    public static final String END_CERT;
    /**
     * Starting capacity of the buffer readPemLine builds each line in; the buffer grows as needed.
     */
    private static int initialLineCapacity = 80;
    /**
     * Characters of stringTable[2], set at the end of the static block; readPemLine tests the
     * start of each line against them.
     */
    private static char[] endMarker;
    /**
     * Upper bound of 4194304 bytes (4 MiB) on a DER encoding that readDerSequence will read ahead
     * for and putCached will store; it is also the mark limit, so reset stays valid after the
     * read-ahead.
     */
    private static final int maxEncodedSize = 4194304;
    /**
     * Soft-memory cache of up to 750 certificates keyed by encoded bytes, shared by every factory
     * instance and touched only through the synchronized getCached and putCached.
     */
    private static final Cache certCache = Cache.newSoftMemoryCache(750);
    private static final Cache crlCache = Cache.newSoftMemoryCache(750);
    protected static final String pkcs7Encoding;
    protected static final String pkiPathEncoding;
    protected static final String defaultPathEncoding;
    /**
     * Names returned by engineGetCertPathEncodings, in the order the constructor adds them.
     */
    private ArrayList encodingList = new ArrayList(2);
    private String encodingProperty;
    /**
     * When set, hasPemHeader also accepts a second header byte pattern, and decodePemBody picks
     * its charset from the first byte.
     */
    boolean lenientHeaders;

    public X509Factory() {
        // The property is read inside a privileged action; lenientHeaders is on only when it
        // equals stringTable[15], ignoring case.
        this.encodingProperty = AccessController.doPrivileged(new EncodingPropertyAction(this));
        this.lenientHeaders = this.encodingProperty.equalsIgnoreCase((String) stringTable[15]);
        this.encodingList.add(pkiPathEncoding);
        this.encodingList.add(pkcs7Encoding);
    }

    /**
     * Tries three ways in order: a complete DER SEQUENCE read ahead of the stream, which is looked
     * up in and added to certCache; then a PEM block, decoded and parsed without caching;
     * otherwise parsing straight from the stream. Mark/reset support is required because each
     * probe rewinds the stream when it doesn't match.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        if (in == null) {
            certCache.clear();
            throw new CertificateException((String) stringTable[12]);
        } else {
            try {
                // Streams without mark support are read to the end into memory here, so the whole
                // input is consumed before parsing starts.
                if (!in.markSupported()) {
                    in = new ByteArrayInputStream(this.readAllBytes(new BufferedInputStream(in)));
                }

                byte[] encoding = readDerSequence(in);
                if (encoding != null) {
                    // A cache hit returns the existing object, so two calls with identical bytes
                    // yield the same instance.
                    X509CertImpl cert = (X509CertImpl)getCached(certCache, encoding);
                    if (cert != null) {
                        return cert;
                    } else {
                        cert = new X509CertImpl(encoding, (String) stringTable[0]);
                        // The key is the parsed certificate's own internal encoding rather than
                        // the raw input bytes.
                        putCached(certCache, cert.getEncodedInternal(), cert);
                        return cert;
                    }
                } else if (hasPemHeader(in)) {
                    encoding = this.decodePemBody(in);
                    return new X509CertImpl(encoding, (String) stringTable[0]);
                } else {
                    return new X509CertImpl(in, (String) stringTable[0]);
                }
            } catch (IOException e) {
                throw new CertificateException(e.getMessage());
            }
        }
    }

    /**
     * Reads one whole DER SEQUENCE when its length fits in at most two length bytes and within
     * maxEncodedSize. On any other input it resets the stream and returns null, so the caller can
     * try other formats. Example: header 30 82 01 F4 has length byte 130, so total = 0x01F4 + 4 =
     * 504 bytes; header 30 45 gives 0x45 + 2 = 71.
     */
    private static byte[] readDerSequence(InputStream in) throws IOException {
        in.mark(maxEncodedSize);
        byte[] header = new byte[4];
        if (readFully(in, header, 0, header.length) == header.length && header[0] == DerValue.tag_Sequence) {
            int len = header[1] & 255;
            int totalLength;
            if (len < 128) {
                totalLength = len + 2;
            } else if (len == 129) {
                totalLength = (header[2] & 255) + 3;
            } else {
                // Longer length forms and the indefinite form 0x80 are not read ahead here.
                if (len != 130) {
                    in.reset();
                    return null;
                }

                totalLength = ((header[2] & 255) << 8 | header[3] & 255) + 4;
            }

            // The lower bound rejects encodings shorter than the four header bytes already
            // consumed; for example a short-form length of 1 gives a total of 3.
            if (totalLength > maxEncodedSize || totalLength < header.length) {
                in.reset();
                return null;
            }

            byte[] encoding = new byte[totalLength];
            System.arraycopy(header, 0, encoding, 0, header.length);
            int remaining = totalLength - header.length;
            // A truncated stream yields fewer bytes than needed, which is treated as no match
            // rather than as an error.
            if (readFully(in, encoding, header.length, remaining) != remaining) {
                in.reset();
                return null;
            }

            return encoding;
        } else {
            in.reset();
            return null;
        }
    }

    /**
     * Loops until length bytes are read or read returns 0 or -1, and returns the count actually
     * read, which callers compare with what they asked for.
     */
    private static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int read;
        int total;
        for(total = 0; length > 0 && (read = in.read(buffer, offset, length)) > 0; total += read) {
            length -= read;
            offset += read;
        }

        return total;
    }

    /**
     * Returns the cached certificate with the same encoding if there is one. Otherwise it caches
     * and returns c itself when c is already an X509CertImpl, or a reparsed copy when it isn't.
     * Null input returns null.
     */
    public static synchronized X509CertImpl intern(X509Certificate c) throws CertificateException {
        if (c == null) {
            return null;
        } else {
            boolean isImpl = c instanceof X509CertImpl;
            byte[] encoding;
            if (isImpl) {
                encoding = ((X509CertImpl)c).getEncodedInternal();
            } else {
                encoding = c.getEncoded();
            }

            X509CertImpl newC = (X509CertImpl)getCached(certCache, encoding);
            if (newC != null) {
                return newC;
            } else if (isImpl) {
                newC = (X509CertImpl)c;
            } else {
                newC = new X509CertImpl(encoding, (String) stringTable[0]);
                // The reparsed copy's internal encoding becomes the cache key.
                encoding = newC.getEncodedInternal();
            }

            putCached(certCache, encoding, newC);
            return newC;
        }
    }

    /**
     * Keys wrap the byte array, so lookups compare contents rather than identity.
     */
    private static synchronized Object getCached(Cache cache, byte[] encoding) {
        return cache.get(new Cache.EqualByteArray(encoding));
    }

    /**
     * Encodings above maxEncodedSize are not cached, and the caller still gets its object.
     */
    private static synchronized void putCached(Cache cache, byte[] encoding, Object value) {
        if (encoding.length > maxEncodedSize) {
        } else {
            cache.put(new Cache.EqualByteArray(encoding), value);
        }

    }

    /**
     * Reads every certificate the stream holds through parseCertificates, after making the stream
     * markable as engineGenerateCertificate does; null input throws.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
        if (in == null) {
            throw new CertificateException((String) stringTable[12]);
        } else {
            try {
                if (!in.markSupported()) {
                    in = new ByteArrayInputStream(this.readAllBytes(new BufferedInputStream(in)));
                }

                return this.parseCertificates(in);
            } catch (IOException e) {
                throw new CertificateException(e.getMessage());
            }
        }
    }

    /**
     * Unlike the single-certificate method, this does no DER read-ahead and no crlCache lookup. A
     * PEM block is decoded first, and any other input is parsed from the stream.
     */
    @Override
    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        if (in == null) {
            crlCache.clear();
            throw new CRLException((String) stringTable[12]);
        } else {
            try {
                if (!in.markSupported()) {
                    in = new ByteArrayInputStream(this.readAllBytes(new BufferedInputStream(in)));
                }

                if (hasPemHeader(in)) {
                    byte[] encoding = this.decodePemBody(in);
                    return new X509CRLImpl(encoding);
                } else {
                    return new X509CRLImpl(in);
                }
            } catch (IOException e) {
                throw new CRLException(e.getMessage());
            }
        }
    }

    /**
     * Reads every CRL the stream holds through parseCrls; null input throws.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream in) throws CRLException {
        if (in == null) {
            throw new CRLException((String) stringTable[12]);
        } else {
            try {
                if (!in.markSupported()) {
                    in = new ByteArrayInputStream(this.readAllBytes(new BufferedInputStream(in)));
                }

                return this.parseCrls(in);
            } catch (IOException e) {
                throw new CRLException(e.getMessage());
            }
        }
    }

    /**
     * Parses certificates one after another until available() reports nothing left, each one
     * optionally wrapped in a PEM block. If the very first one fails, the input from its start is
     * reparsed as a bare SignedData, or as a ContentInfo holding one, and that structure's
     * certificates are returned instead. A failure on any later item is rethrown, so one bad entry
     * after good ones loses the whole result.
     */
    private Collection parseCertificates(InputStream in) throws CertificateException, IOException {
        Collection coll = new ArrayList();
        boolean first = true;

        while (true) {
            while (in.available() != 0) {
                InputStream is = in;
                if (hasPemHeader(is)) {
                    byte[] encoding = this.decodePemBody(is);
                    is = new ByteArrayInputStream(encoding);
                }

                // Only the first item is marked, because only it may need rewinding for the
                // fallback. For PEM input the mark sits in the decoded bytes, not in the outer
                // stream.
                if (first) {
                    is.mark(is.available());
                }

                try {
                    coll.add(new X509CertImpl(is, (String) stringTable[0]));
                } catch (CertificateException ce) {
                    if (first) {
                        // Not a single certificate: retry the whole input as PKCS#7 data
                        is.reset();
                        // Reads the available bytes from the mark; for PEM input this covers only
                        // the decoded first block.
                        byte[] data = new byte[is.available()];
                        is.read(data);
                        Certificate[] certs = null;
                        try {
                            SignedData pkcs7 = new SignedData(data);
                            certs = pkcs7.getCertificates();
                        } catch (IOException ioe) {
                            try {
                                Content contentInfo = (new ContentInfo(data)).getContent();
                                if (contentInfo instanceof SignedData) {
                                    certs = ((SignedData)contentInfo).getCertificates();
                                }
                            } catch (IOException ioe2) {
                                throw new CertificateException((String) stringTable[1]);
                            }
                        }

                        if (certs != null) {
                            return Arrays.asList(certs);
                        }

                        // A ContentInfo that isn't SignedData, or a SignedData with no certificate
                        // array, produces an empty list rather than an error.
                        return new ArrayList(0);
                    }

                    throw ce;
                }

                if (first) {
                    first = false;
                }
            }

            return coll;
        }
    }

    /**
     * Same algorithm as parseCertificates, with X509CRLImpl in place of certificates and the
     * SignedData CRL list as the fallback.
     */
    private Collection parseCrls(InputStream in) throws CRLException, IOException {
        Collection coll = new ArrayList();
        boolean first = true;

        while (true) {
            while (in.available() != 0) {
                InputStream is = in;
                if (hasPemHeader(in)) {
                    byte[] encoding = this.decodePemBody(is);
                    is = new ByteArrayInputStream(encoding);
                }

                if (first) {
                    is.mark(is.available());
                }

                try {
                    coll.add(new X509CRLImpl(is));
                } catch (CRLException ce) {
                    if (first) {
                        // Not a single CRL: retry the whole input as PKCS#7 data
                        is.reset();
                        byte[] data = new byte[is.available()];
                        is.read(data);
                        X509CRL[] crls = null;
                        try {
                            SignedData pkcs7 = new SignedData(data);
                            crls = pkcs7.getCRLs();
                        } catch (IOException ioe) {
                            try {
                                Content contentInfo = (new ContentInfo(data)).getContent();
                                if (contentInfo instanceof SignedData) {
                                    crls = ((SignedData)contentInfo).getCRLs();
                                }
                            } catch (IOException ioe2) {
                                throw new CRLException((String) stringTable[1]);
                            }
                        }

                        if (crls != null) {
                            return Arrays.asList(crls);
                        }

                        // A fallback structure with no CRL array gives an empty list.
                        return new ArrayList(0);
                    }

                    throw ce;
                }

                if (first) {
                    first = false;
                }
            }

            return coll;
        }
    }

    /**
     * Decodes the base64 body between a header line starting with stringTable[3] and the first
     * line starting with stringTable[2]. The BufferedInputStream may read ahead past the block, so
     * the stream is marked first, then reset and skipped by the counted characters: the header
     * line, the body lines and the end line, each with its terminator. A missing header line or
     * end line throws IOException.
     */
    private byte[] decodePemBody(InputStream in) throws IOException {
        long len = 0L;
        // The mark limit is the number of bytes available, so the later reset stays valid across
        // the whole remaining input.
        in.mark(in.available());
        BufferedInputStream bis = new BufferedInputStream(in);
        InputStreamReader reader = null;

        BufferedReader br;
        try {
            // With lenientHeaders the charset follows the first byte, as detectEncoding reports
            // it, and any other result throws; without it, stringTable[6] is used.
            if (this.lenientHeaders) {
                if (this.detectEncoding(in).equalsIgnoreCase((String) stringTable[6])) {
                    reader = new InputStreamReader(bis, (String)stringTable[6]);
                } else {
                    if (!this.detectEncoding(in).equalsIgnoreCase((String) stringTable[7])) {
                        throw new IOException((String) stringTable[5]);
                    }

                    reader = new InputStreamReader(bis, (String)stringTable[7]);
                }
            } else {
                reader = new InputStreamReader(bis, (String)stringTable[6]);
            }
        } catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(bis);
        }

        br = new BufferedReader(reader);
        String line = this.readPemLine(br);
        if (line != null && line.startsWith((String) stringTable[3])) {
            len += line.length();
            StringBuffer sb = new StringBuffer();

            // Body lines are concatenated with their line terminators and decoded as one text.
            while((line = this.readPemLine(br)) != null && !line.startsWith((String) stringTable[2])) {
                sb.append(line);
            }

            // Reaching the end of input before an end line is an error.
            if (line == null) {
                throw new IOException((String) stringTable[4]);
            } else {
                len += (long)line.length() + (long)sb.length();
                in.reset();
                in.skip(len);
                BASE64Decoder decoder = new BASE64Decoder();
                return decoder.decodeBuffer(sb.toString());
            }
        } else {
            throw new IOException((String) stringTable[4]);
        }
    }

    /**
     * Drains the stream to its end in 8192-byte reads and returns everything read; an empty stream
     * gives an empty array.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        baos.reset();

        int n;
        for (; (n = is.read(buffer, 0, buffer.length)) != -1; baos.write(buffer, 0, n)) {
        }

        return baos.toByteArray();
    }

    /**
     * Peeks at the first ten bytes without consuming them and compares them with two fixed
     * patterns. Fewer than ten available bytes return false, so a very short stream is treated as
     * not PEM.
     */
    private boolean hasPemHeader(InputStream in) throws IOException {
        if (in.available() < 10) {
            return false;
        } else {
            in.mark(10);
            int ch1 = in.read();
            int ch2 = in.read();
            int ch3 = in.read();
            int ch4 = in.read();
            int ch5 = in.read();
            int ch6 = in.read();
            int ch7 = in.read();
            int ch8 = in.read();
            int ch9 = in.read();
            int ch10 = in.read();
            in.reset();
            // && binds tighter than ||, so lenientHeaders qualifies only the second pattern.
            return ch1 == 45 && ch2 == 45 && ch3 == 45 && ch4 == 45 && ch5 == 45 && ch6 == 66 && ch7 == 69 && ch8 == 71 && ch9 == 73 && ch10 == 78 || ch1 == 96 && ch2 == 96 && ch3 == 96 && ch4 == 96 && ch5 == 96 && ch6 == 194 && ch7 == 197 && ch8 == 199 && ch9 == 201 && ch10 == 213 && this.lenientHeaders;
        }
    }

    /**
     * Peeks one byte without consuming it and maps one value to stringTable[6] and another to
     * stringTable[7]; any other byte, or no byte available, throws IOException.
     */
    private String detectEncoding(InputStream in) throws IOException {
        if (in.available() < 1) {
            throw new IOException((String) stringTable[14]);
        } else {
            in.mark(1);
            int ch = in.read();
            in.reset();
            if (ch == 45) {
                return (String) stringTable[6];
            } else if (ch == 96) {
                return (String) stringTable[7];
            } else {
                throw new IOException((String) stringTable[13]);
            }
        }
    }

    /**
     * Reads one line, keeping its terminator, and notes whether the line starts with endMarker. It
     * returns null at the end of input unless the line fully matched endMarker, so a final end
     * line without a newline still ends the block. The -1 returned at the end of input is appended
     * as a character too.
     */
    private String readPemLine(BufferedReader br) throws IOException {
        int ch;
        int cnt = 0;
        boolean fullMatch = true;
        boolean foundEndMarker = false;
        StringBuffer sb = new StringBuffer(initialLineCapacity);

        do {
            ch = br.read();
            // Once a character differs, fullMatch stays false and the rest of the line is no
            // longer compared.
            if (fullMatch && cnt < endMarker.length) {
                fullMatch = (char)ch == endMarker[cnt++];
            }

            if (!foundEndMarker) {
                foundEndMarker = fullMatch && cnt == endMarker.length;
            }

            sb.append((char)ch);
        } while (ch != -1 && ch != 10 && ch != 13);

        if (!foundEndMarker && ch == -1) {
            return null;
        } else {
            // After a carriage return, a following line feed is consumed so that it doesn't come
            // back as an empty next line; any other character is pushed back with reset.
            if (ch == 13) {
                br.mark(1);
                if (br.read() == 10) {
                    sb.append((char)ch);
                } else {
                    br.reset();
                }
            }

            return sb.toString();
        }
    }

    /**
     * Decodes a path from a DER SEQUENCE of certificates, optionally inside a PEM block, and
     * labels it defaultPathEncoding. The CertPath is built through the (String, List) constructor
     * of the class named by stringTable[10], which is looked up and invoked in privileged actions.
     * If the class or constructor can't be found, or the path can't be built, the method returns
     * null instead of throwing; parse errors become CertificateException.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream inStream) throws CertificateException {
        if (inStream == null) {
            throw new CertificateException((String) stringTable[9]);
        } else {
            byte[] encodedPath = null;
            BufferedInputStream bufStream = null;

            try {
                bufStream = new BufferedInputStream(inStream);
                encodedPath = readAllBytes(bufStream);
                // The whole input is held in memory so the PEM probe can peek and rewind.
                InputStream decInStream = new ByteArrayInputStream(encodedPath);
                if (hasPemHeader(decInStream)) {
                    encodedPath = decodePemBody(decInStream);
                }

                DerInputStream data = new DerInputStream(encodedPath);
                DerValue[] certs = data.getSequence(3);
                List certList = null;
                Object[] objs = new Object[]{defaultPathEncoding, certList};
                Class certPathCls = null;
                Constructor certPathCons = null;

                try {
                    certPathCls = Class.forName((String) stringTable[10]);
                    if (certPathCls == null) {
                        return null;
                    }

                    Class[] param = new Class[]{String.class, List.class};
                    certPathCons = (Constructor)AccessController.doPrivileged(new ConstructorLookupAction(this, certPathCls, param));
                    if (certPathCons == null) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }

                if (certs.length == 0) {
                    // An empty sequence gives a path with no certificates.
                    objs[1] = Collections.EMPTY_LIST;
                    return (CertPath)AccessController.doPrivileged(new CertPathCreateAction(this, certPathCons, objs));
                }

                certList = new ArrayList(certs.length);

                // The encoded path lists certificates in reverse order
                for(int i = certs.length - 1; i >= 0; --i) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(certs[i].toByteArray());
                    // Each element is re-encoded and parsed through engineGenerateCertificate, so
                    // the path reuses cached certificates when they are present.
                    certList.add(this.engineGenerateCertificate(bais));
                    bais.close();
                }

                // The list handed to the path is unmodifiable.
                objs[1] = Collections.unmodifiableList(certList);

                try {
                    return (CertPath)AccessController.doPrivileged(new CertPathCreateAction(this, certPathCons, objs));
                } catch (Exception e) {
                    return null;
                }
            } catch (IOException e) {
                throw new CertificateException((String) stringTable[8] + e);
            }
        }
    }

    /**
     * Dispatches on the encoding name. pkcs7Encoding reads all certificates and builds a path from
     * them in stream order, and pkiPathEncoding uses the DER path reader. Any other name throws
     * with the name in the message, and a null encoding fails with NullPointerException at the
     * first equals.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream inStream, String encoding) throws CertificateException {
        CertPath certPath = null;
        if (encoding.equals(pkcs7Encoding)) {
            Collection certs = this.engineGenerateCertificates(inStream);
            LinkedList x509Certs = new LinkedList();
            Iterator it = certs.iterator();

            while(it.hasNext()) {
                // Each element must be an X509Certificate; any other type fails with
                // ClassCastException.
                x509Certs.add((X509Certificate)it.next());
            }

            certPath = this.engineGenerateCertPath(x509Certs);
        } else {
            if (!encoding.equals(pkiPathEncoding)) {
                throw new CertificateException((String) stringTable[16] + encoding + (String) stringTable[17]);
            }

            certPath = this.engineGenerateCertPath(inStream);
        }

        return certPath;
    }

    /**
     * Builds a path labelled defaultPathEncoding from a list of X.509 certificates, keeping list
     * order. The path object is created reflectively, as in the stream variant, and null is
     * returned when that fails.
     */
    @Override
    public CertPath engineGenerateCertPath(List certificates) throws CertificateException {
        LinkedList x509Certs = new LinkedList();
        // The array has exactly the list's size, so toArray fills it in place; an element that
        // isn't an X509Certificate raises ArrayStoreException, which is turned into
        // CertificateException.
        Certificate[] certSeq = new X509Certificate[certificates.size()];

        try {
            certificates.toArray(certSeq);
        } catch (ArrayStoreException e) {
            throw new CertificateException((String) stringTable[11]);
        }

        for(int i = 0; i < certSeq.length; ++i) {
            x509Certs.add((X509Certificate)certSeq[i]);
        }

        Class certPathCls = null;
        Constructor certPathCons = null;

        try {
            certPathCls = Class.forName((String) stringTable[10]);
            if (certPathCls == null) {
                return null;
            }

            Class[] param = new Class[]{String.class, List.class};
            certPathCons = (Constructor)AccessController.doPrivileged(new ConstructorLookupAction(this, certPathCls, param));
            if (certPathCons == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        Object[] objs = new Object[]{defaultPathEncoding, x509Certs};

        try {
            return (CertPath)AccessController.doPrivileged(new CertPathCreateAction(this, certPathCons, objs));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Yields pkiPathEncoding and then pkcs7Encoding; the wrapper makes the iterator's remove fail
     * rather than change encodingList.
     */
    @Override
    public Iterator engineGetCertPathEncodings() {
        return Collections.unmodifiableList(this.encodingList).iterator();
    }

    /**
     * CRL counterpart of the certificate intern, with the same lookup and store rules applied to
     * crlCache.
     */
    public static synchronized X509CRLImpl intern(X509CRL c) throws CRLException {
        if (c == null) {
            return null;
        } else {
            boolean isImpl = c instanceof X509CRLImpl;
            byte[] encoding;
            if (isImpl) {
                encoding = ((X509CRLImpl)c).getEncodedInternal();
            } else {
                encoding = c.getEncoded();
            }

            X509CRLImpl newC = (X509CRLImpl)getCached(crlCache, encoding);
            if (newC != null) {
                return newC;
            } else if (isImpl) {
                newC = (X509CRLImpl)c;
            } else {
                newC = new X509CRLImpl(encoding);
                encoding = newC.getEncodedInternal();
            }

            putCached(crlCache, encoding, newC);
            return newC;
        }
    }

    // Reverses the XOR masking applied to the constant strings
    private static String decodeString(String str) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // applying the method twice restores the input. The result is interned, so equal constants
        // share one String instance.
        char[] chars = str.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 15;
                break;
            case 1:
                key = 13;
                break;
            case 2:
                key = 94;
                break;
            case 3:
                key = 97;
                break;
            default:
                key = 113;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Constants are decoded once, when the class loads. endMarker is derived last because it
        // reads stringTable[2], which must be assigned first.
        defaultPathEncoding = decodeString("");
        pkiPathEncoding = decodeString("");
        pkcs7Encoding = decodeString("");
        END_CERT = decodeString("");
        BEGIN_CERT = decodeString("");

        String[] strTemp = new String[18];
        strTemp[0] = decodeString("");
        strTemp[1] = decodeString("");
        strTemp[2] = decodeString("");
        strTemp[3] = decodeString("");
        strTemp[4] = decodeString("");
        strTemp[5] = decodeString("");
        strTemp[6] = decodeString("");
        strTemp[7] = decodeString("");
        strTemp[8] = decodeString("");
        strTemp[9] = decodeString("");
        strTemp[10] = decodeString("");
        strTemp[11] = decodeString("");
        strTemp[12] = decodeString("");
        strTemp[13] = decodeString("");
        strTemp[14] = decodeString("");
        strTemp[15] = decodeString("");
        strTemp[16] = decodeString("");
        strTemp[17] = decodeString("");
        stringTable = strTemp;
        endMarker = stringTable[2].toCharArray();
    }
}
