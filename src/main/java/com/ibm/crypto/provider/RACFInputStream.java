package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

// Converts the keys and certificates of a RACF keyring into the JCERACFKS keystore
// format and serves the encoded bytes as a stream.
public class RACFInputStream extends java.io.InputStream {
    private final static int JCERACFKS_MAGIC = -825308465;
    private final static int VERSION_1 = 0x01;
    private final static int VERSION_2 = 0x02;
    java.util.Vector entries = null; // HW key entries and trusted certificate entries
    java.io.ByteArrayOutputStream baos = null;
    java.io.DataOutputStream dos = null;
    byte[] ba = null;
    int current = 0; // read position in ba
    RACF racf = null;
    java.security.cert.CertificateFactory cf = null;

    public RACFInputStream(String userid, String password, char[] storePassword)
        throws java.io.IOException
    {

        if (debug != null) {
            Object params[] = { userid };
            debug.entry(16384L, className, strings[33], params);
        }

        char[] pw = null;
        if (storePassword == null) {
            pw = strings[9].toCharArray();
        }
        else{
            pw = storePassword.clone();
        }

        java.security.MessageDigest md = null;
        userid = userid == null ? null : userid.toUpperCase();

        if (password != null) {

        baos = new java.io.ByteArrayOutputStream();

        if (pw != null) {
            try {
                md = createDigest(pw);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[33], e);
                }
                throw new java.io.IOException(e.getMessage());
            }
        }

        try {
            cf = java.security.cert.CertificateFactory.getInstance(strings[30], strings[6]);
        } catch ( Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[33], e);
            }
            throw new java.io.IOException(e.getMessage());
        }

        if (pw != null) {
            dos = new java.io.DataOutputStream(new java.security.DigestOutputStream(baos, md));
        }
        else{
            dos = new java.io.DataOutputStream(baos);
        }

        racf = new RACF();
        if(debug != null)
            racf.setDebug(true);

        entries = loadEntries(userid, password, pw);

        dos.writeInt(JCERACFKS_MAGIC);
        dos.writeInt(VERSION_2);
        dos.writeInt(entries.size());
        try {
        for (int i = 0; i < entries.size(); i++) {


                Object o = entries.elementAt(i);


                if (o instanceof HWKeyEntry) {
                    // key entry
                    HWKeyEntry pke = (HWKeyEntry)o;

                    String pkeAlias = pke.alias;
                    String pkeCertOwner = pke.certOwner;

                    dos.writeInt(1);
                    dos.writeUTF(pkeAlias);
                    dos.writeUTF(pkeCertOwner);

                    dos.writeLong(pke.date.getTime());
                    dos.writeInt(pke.encToken.length);
                    dos.write(pke.encToken);
                    X509Certificate[] chain = pke.chain;
                    int kslen = (chain == null) ? 0 : chain.length;
                    dos.writeInt(kslen);
                    for (int j = 0; j < kslen; j++) {
                        byte[] encoded = chain[j].getEncoded();
                        dos.writeUTF(chain[j].getType());
                        dos.writeInt(encoded.length);
                        dos.write(encoded);
                    }
                }
                else if (o instanceof TrustedCertEntry) {
                    // TrustedCertEntry
                    TrustedCertEntry tce = (TrustedCertEntry)o;
                    String tceAlias = tce.alias;
                    String tceCertOwner = tce.certOwner;

                    dos.writeInt(2);
                    dos.writeUTF(tceAlias);
                    dos.writeUTF(tceCertOwner);
                    dos.writeLong(tce.date.getTime());

                    byte[] encoded = tce.cert.getEncoded();
                    dos.writeUTF(tce.cert.getType());
                    dos.writeInt(encoded.length);
                    dos.write(encoded);
                }
            }
            if (pw != null) {
                byte hash[] = md.digest();
                dos.write(hash);
            }

            dos.flush();
            ba = baos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (debug != null)
                debug.text(16384L, className, strings[33], strings[32] + e.toString() + strings[31]);
            throw new java.io.IOException(e.toString());
        }
        }

        if (ba == null) {
            if (debug != null)
                debug.text(16384L, className, strings[33], strings[34]);
            throw new java.io.IOException(strings[34]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[33]);
        }

    }


    public int read(byte b[]) throws java.io.IOException {
        if (debug != null) {
            Object params[] = { b };
            debug.entry(16384L, className, strings[26], params);
        }

        return read(b, 0, b.length);
    }


    public int read(byte[] b, int offset, int len) throws java.io.IOException {
        if (debug != null) {
            Object params[] = { b, new Integer(offset), new Integer(len) };
            debug.entry(16384L, className, strings[26], params);
        }

        if (b.length < len) return -1;

        // never copy past the end of the encoded data
        int remaining = ba.length - current;
        if (len > remaining) {
            if (remaining <= 0) return -1;
            len = remaining;
        }

        System.arraycopy(ba, current, b, offset, len);
        current += len;

        if (debug != null) {
            debug.exit(16384L, className, strings[26], len);
        }

        return len;
    }


    public int read() throws java.io.IOException {
        if (debug != null) {
            debug.entry(16384L, className, strings[26]);
        }

        int ret;
        if (ba.length <= current) return -1;


        ret = ba[current] & 0xff;
        current++;

        if (debug != null) {
            debug.exit(16384L, className, strings[26], ret);
        }

        return ret;
    }


    public int available() {
        return ba.length - current;
    }


    public boolean markSupported() {
        return false;
    }


    public void close() throws java.io.IOException {
        baos.close();
    }


    public synchronized void mark(int i) {
    }


    public synchronized void reset() throws java.io.IOException {
        throw new java.io.IOException(strings[46]);
    }


    /**
     * Reads the RACF keyring and returns its key and trusted certificate
     * entries, with each key entry's certificate chain completed from the
     * certificates of the keyring.
     */
    private java.util.Vector loadEntries(String userid, String password, char[] storePassword)
        throws  java.io.IOException
    {

        java.util.Vector v = new java.util.Vector();
        java.util.Vector clean = new java.util.Vector();
        Object entry = null;

        if (debug != null) {
            Object params[] = { userid };
            debug.entry(16384L, className, strings[45], params);
        }

        RACF racf = new RACF();

        int totalKeys = 0;

        try {
            totalKeys = racf.getRecords(userid, strings[44], password);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[45], e);
            }

            throw new java.io.IOException(e.getMessage());
        }

        if(totalKeys <= 8){

            Hashtable jcerackey = racf.getRACFHashtable();
            Enumeration list = jcerackey.keys();
            while (list.hasMoreElements()) {
                String key = (String)list.nextElement();
                if (debug != null)
                    debug.text(16384L, className, strings[45], strings[43] + key);
                entry = getEntry(jcerackey, key, storePassword);
                if(entry != null){
                    v.addElement(entry);
                }else{
                    if (debug != null)
                        debug.text(16384L, className, strings[45], strings[25] + key + strings[39]);
                }

            }
        }

        try {
            ArrayList enterpriseCerts = new ArrayList();
            HashSet trustAnchors = new HashSet();

            Enumeration eV = v.elements();
            while(eV.hasMoreElements()){
                 Object obj = eV.nextElement();

                 if (obj instanceof HWKeyEntry){
                     if (debug != null) {
                       debug.text(16384L, className, strings[45], strings[36] + (((HWKeyEntry)obj).chain[0]).getClass().getName());
                       debug.text(16384L, className, strings[45], strings[41] + ((HWKeyEntry)obj).alias);
                   }
                   enterpriseCerts.add( ((HWKeyEntry)obj).chain[0] );
                 }else if(obj instanceof TrustedCertEntry){
                     if (debug != null) {
                          debug.text(16384L, className, strings[45], strings[36] + (((TrustedCertEntry)obj).cert).getClass().getName());
                          debug.text(16384L, className, strings[45], strings[41] + ((TrustedCertEntry)obj).alias);
                      }
                   trustAnchors.add(new TrustAnchor(((TrustedCertEntry)obj).cert, null));
                   enterpriseCerts.add(((TrustedCertEntry)obj).cert);

                  }
             }

            eV = v.elements();
            while(eV.hasMoreElements()){
                Object obj = eV.nextElement();
                if (obj instanceof HWKeyEntry){
                    if (debug != null)
                        debug.text(16384L, className, strings[45], strings[37] + ((HWKeyEntry)obj).alias);

                    try{

                       X509Certificate cert = ((HWKeyEntry)obj).chain[0];
                       CertificateChainBuilder chainBuilder = new CertificateChainBuilder();
                       chainBuilder.initChain(cert, enterpriseCerts);
                       if(chainBuilder != null){

                         if(obj instanceof HWKeyEntry){
                              List items = chainBuilder.getChain();
                              Iterator it = items.iterator();
                              int count = 0;
                              ((HWKeyEntry)obj).chain = new X509Certificate[items.size() + 1];
                              while(it.hasNext()){
                                  X509Certificate nextCert = (X509Certificate)it.next();
                                  ((HWKeyEntry)obj).chain[count++] = nextCert;
                              }
                              // trust anchor goes last
                              ((HWKeyEntry)obj).chain[count] = ((X509Certificate)chainBuilder.getTrustAnchor());
                         }

                         if (debug != null)
                             debug.text(16384L, className, strings[45], strings[40] + ((HWKeyEntry)obj).alias);

                         clean.addElement(obj);
                       }else{
                           if (debug != null)
                               debug.text(16384L, className, strings[45], strings[40] + ((HWKeyEntry)obj).alias);
                           clean.addElement(obj);
                       }
                    } catch(CertificateException cE){
                       if (debug != null) {
                            debug.exception(16384L, className, strings[45], cE);
                            debug.text(16384L, className, strings[45], strings[35] + cE.getMessage());
                        }
                       if (debug != null)
                           debug.text(16384L, className, strings[45], strings[40] + ((HWKeyEntry)obj).alias);
                       clean.addElement(obj);
                    }
                }else if (obj instanceof TrustedCertEntry){
                    if (debug != null)
                        debug.text(16384L, className, strings[45], strings[38] + ((TrustedCertEntry)obj).alias);
                    clean.addElement(obj);
                 }
            }

        } catch (java.security.InvalidAlgorithmParameterException iape) {
            if (debug != null) {
                debug.exception(16384L, className, strings[45], iape);
                debug.text(16384L, className, strings[45], strings[42]);
            }
            throw new java.io.IOException(strings[42]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[45], e);
                debug.text(16384L, className, strings[45], e.getMessage());
            }
            throw new java.io.IOException(e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[45], clean);
        }

        return clean;
    }


	 // Hex dump of a buffer, sixteen bytes a line followed by their text
    public String x2c(byte[] b){

		StringBuffer sb = new StringBuffer(b.length + 100);
		int val;
		char[] emptyChars = strings[49].toCharArray();
		sb.append(strings[52] + b.length + strings[48] + strings[47]);

		for(int i = 0; i < b.length; i++){

		     val = (new Byte(b[i])).intValue();
		     if((val & 0xff) < 16) sb.append("");
		       sb.append(Integer.toHexString(val & 0xff));

		     try{
                 if(i % 16 == 15)   sb.append(strings[51] + (new String(b, i - 15, 16, strings[50])) + strings[47]);
                 else
                     if(i + 1 == b.length){ // last line, add spacing
                       sb.append((new String(emptyChars)).substring((i % 16 * 2 + i % 16 /4)));
                       sb.append(new String(b, i - (i % 16) , i % 16 + 1 , strings[50]) + strings[47]);
                     }
                     else
                         if(i % 4 == 3) sb.append(" ");

         } catch(Exception e){
             if (debug != null)
               debug.exception(16384L, className, strings[53], e);
         }
		}
		return sb.toString();
	}

    // Converts one keyring record into a TrustedCertEntry or HWKeyEntry;
    // returns null for missing records and for hardware keys.
    public Object getEntry(Hashtable h, String alias, char[] storePassword)
    	throws java.io.IOException
	{
		RACFObject rackey = null;

		HWKeyEntry kEntry = null;

		if (debug != null) {
			debug.entry(16384L, className, strings[10], h, alias);
        }

        char[] pw = null;

        if (storePassword == null) {
            pw = strings[9].toCharArray();
        }
        else{
            pw = storePassword;
        }

		rackey = (RACFObject)h.get(alias);
		if(rackey == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[10], strings[5] + alias);
				debug.exit(16384L, className, strings[13], null);
			}
			return null;
		}

        if(rackey.getCert() == null){

			if (debug != null) {
				debug.text(16384L, className, strings[10], strings[2] + alias);
				debug.exit(16384L, className, strings[14], null);
			}
			return null;
		}

        java.security.cert.X509Certificate cert = null;

        try{
          cert = (java.security.cert.X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(rackey.getCert()));
        }
        catch( Exception e){
			if (debug != null) {
				debug.text(16384L, className, strings[10], strings[3] + e.toString() + strings[24]);
                debug.exception(16384L, className, strings[10], e);
            }

            throw new java.io.IOException( e.getMessage());
		}

        if (debug != null) {
			debug.text(16384L, className, strings[10], strings[25] + alias + strings[1]);
            debug.text(16384L, className, strings[10], strings[25] + alias + strings[7] + rackey.getUsage());
        }

        if(rackey.getUsage() == RACF.RACF_CERTAUTH){
            if (debug != null)
                debug.text(16384L, className, strings[10], strings[25] + alias + strings[16]);

            TrustedCertEntry tce = new TrustedCertEntry();
            tce.alias = new String(alias);
            tce.certOwner = rackey.getCertOwner();
            tce.date = new java.util.Date();
            tce.cert = cert;
	        if (debug != null) {
	            debug.exit(16384L, className, strings[17], tce);
	        }

            return tce;

        }


    	if (rackey.getUsage() == RACF.RACF_PERSONAL){

		      if(rackey.getKeyLength() == 0){
              if (debug != null)
                  debug.text(16384L, className, strings[10], strings[22] + alias + strings[23]);

                  throw new IOException(strings[22] + alias + strings[23]);
              }

            if (debug != null)
                debug.text(16384L, className, strings[10], strings[25] + alias + strings[8]);

            if(rackey.getKeyType() == RACF.RACF_ICSF_KEY || rackey.getKeyType() == RACF.RACF_PCICC_KEY){
                // hardware keys have no exportable key and are skipped

                if (debug != null) {
                    debug.text(16384L, className, strings[10], strings[25] + alias + strings[11] + rackey.getKeyType() + strings[4]);
                    debug.text(16384L, className, strings[10], strings[21] + alias);
                }

            }else if(rackey.getKeyType() == RACF.RACF_SOFTWARE_KEY){

            if (debug != null)
                debug.text(16384L, className, strings[10], strings[25] + alias + strings[12]);

                try{

                   kEntry = new HWKeyEntry();
                  kEntry.date = new java.util.Date();
                  kEntry.alias = new String(alias);
                  kEntry.certOwner = rackey.getCertOwner();
                  kEntry.chain = new java.security.cert.X509Certificate[1];
                  kEntry.chain[0] = cert;
                  kEntry.keyType = rackey.getKeyType();
                  KeyProtector2 kp = new KeyProtector2(pw);

                  java.security.spec.PKCS8EncodedKeySpec ks = new java.security.spec.PKCS8EncodedKeySpec(rackey.getKey());


                  java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(strings[15], strings[6]);
                  java.security.PrivateKey privKey = keyFactory.generatePrivate(ks);

                  kEntry.encToken = kp.protectWithMd5TripleDes(privKey);

                }catch( Exception e ){
                    if (debug != null) {
                        debug.text(16384L, className, strings[10], strings[3] + e.toString() + strings[24]);
                        debug.exception(16384L, className, strings[10], e);
                    }
                    throw new java.io.IOException( e.getMessage());
                }

            }else{
                if (debug != null)
                    debug.text(16384L, className, strings[10], strings[22] + alias + strings[20]);

                throw new IOException(strings[22] + alias + strings[18]);
            }

        }else{
           if (debug != null) {
               debug.text(16384L, className, strings[10], strings[19] + alias + strings[0]);
           }

           throw new IOException(strings[19] + alias + strings[0]);
        }

    	if (debug != null) {
            debug.exit(16384L, className, strings[10], kEntry);
        }

        return kEntry;

	}

    private MessageDigest createDigest(char []  pw) 
                            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(strings[27], strings[6]);
        } catch (NoSuchProviderException e){
            // fall back to the default provider
            md = MessageDigest.getInstance(strings[27]);
        }
        	
        byte[] pwTemp = new byte[pw.length*2];
        int index = 0;
        for (int i = 0; i < pw.length; i++){
            pwTemp[index++] = (byte)(pw[i]>>8);
            pwTemp[index++] = (byte) pw[i];
        }

        md.update(pwTemp);
        for (int i = 0; i < pwTemp.length; i++){
            pwTemp[i] = 0;
        }
        md.update(strings[29].getBytes(strings[28]));
        return md;

    }


    // A personal certificate's software key, protected by KeyProtector2, with its certificate chain
    static class HWKeyEntry {
        String alias;
        String certOwner;
        java.util.Date date;
        byte[] encToken;
        X509Certificate[] chain;
        int keyType;
    }

    // A certificate authority's certificate
    static class TrustedCertEntry {
        String alias;
        String certOwner;
        java.util.Date date;
        X509Certificate cert;
    }

    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {

        String[] decoded = new String[54];

		for(int i = 0;i < decoded.length; i++){
			decoded[i] = decodeString(stringToChars(""));
		}

		strings = decoded;
		debug = Debug.getInstance(decodeString(stringToChars("")));
		className = decodeString(stringToChars(""));
	}
    private static char[] stringToChars(String str) {
    	char[] c = str.toCharArray();
    	if (c.length < 2) {
    		c[0] ^= '\u0039';
    	}
    	return c;
    }


    /**
     * Decodes an obfuscated string constant.
     */

    private static String decodeString(char[] c) {
		for (int i = 0, n = c.length; i < n; i++) {
			switch (i % 5) {
			case 0:
				c[i] ^= '\u003f';
				break;
			case 1:
				c[i] ^= '\u0004';
				break;
			case 2:
				c[i] ^= '\u0071';
				break;
			case 3:
				c[i] ^= '\u007e';
				break;
			default:
				c[i] ^= '\u0039';
				break;
			}
		}
	    return new String(c).intern();
	}
}
