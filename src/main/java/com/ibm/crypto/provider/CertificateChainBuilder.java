package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CertificateChainBuilder {

    private static String className = decodeString(stringToChars("")); //$NON-NLS-1$
	private static Debug debug = Debug.getInstance(decodeString(stringToChars(""))); //$NON-NLS-1$

	private boolean trustKeyStore = true;
	private KeyStore keyStore = null;
	private String storeName = null;
	private ArrayList chain = null;
	private Certificate trustAnchor;
	
    /**
     * Constructs a new CertificateChainBuilder
     */
    CertificateChainBuilder() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, encodedStrings[7]);
        }
        chain = new ArrayList(); 
        try {
        	keyStore = loadKeyStore();
        } catch (Exception e) {
            if (debug != null) {
            	debug.exception(16384L, className, encodedStrings[7], e);
            }
            throw new IOException(e.getMessage());
        }
        if (debug != null) {
        	debug.exit(16384L, className, encodedStrings[7]);
        }
    }

    /**
     * Starting from the specified certificate, find the cert that signed this cert
     * and continue "up the chain" until a self-signed cert is reached.
     * @param endCert Certificate to start from...either the End-Entity cert or an intermediary
     * @param chain Vector that will eventually contain the chain from the eeCert to the trust anchor
     * @param certMap Hashtable containing all certificate subject DNs to Certs.
     * 		  Each subject DN will map to a Vector of certs with the same subject.
     * 		  NOTE: this method does not verify all certs in the hashtable,
     * 		  only the certs that are needed to build the chain.
     * @return boolean indicating whether or not the chain was build successfully
     */
    private boolean findChain(X509Certificate endCert, Vector chain, Hashtable certMap) {
		if (debug != null) {
			Object args[] = {endCert, chain, certMap};
			debug.entry(16384L, className, encodedStrings[12], args);
		}
    	//First check to see if this cert is self-signed!!!
    	Principal subjectDN = endCert.getSubjectDN();
    	Principal issuerDN = endCert.getIssuerDN();
    	if (subjectDN.equals(issuerDN)) {
    		//The entire chain has been found...return
    		chain.addElement(endCert);
			if (debug != null) {
				debug.exit(16384L, className, encodedStrings[12]);
			}
    		return true;
    	}
    	
    	//The cert chain isn't finished!!!
    	//Taken out of the map while on the path, so that certs that sign each other can't loop
    	Vector certs = (Vector)certMap.remove(issuerDN);
    	if (certs == null) {
			//Unable to find the issuing certificate in the map
			return false;
    	} 
    	
    	Enumeration enumeration = certs.elements();
    	while (enumeration.hasMoreElements()) {
    		X509Certificate issuerCert = (X509Certificate)enumeration.nextElement();
    		PublicKey publicKey = issuerCert.getPublicKey();
    		try {
    			endCert.verify(publicKey);
    			//the cert was verified...recurse if necessary
    		} catch (Exception e) {
    			//This cert didn't verify...coninue with next cert
    			continue;
    		}
    		if (findChain(issuerCert, chain, certMap)) {
    			chain.addElement(endCert);
				if (debug != null) {
					debug.exit(16384L, className, encodedStrings[12]);
				}
       			return true;
    		}
    		//No chain could be built from issuerCert
    		//Loop/recurse again for each cert in the certs Vector
    	}
    	certMap.put(issuerDN, certs);
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[12]);
		}
    	return false;
    }

    /*
     * Builds the chain from the EE cert to the trustAnchor
     */
    protected void initChain(X509Certificate endCert, ArrayList interCerts) throws Exception {
		if (debug != null) {
			Object args[] = {endCert, interCerts};
			debug.entry(16384L, className, encodedStrings[3], args);
		}
    	//Empty out the chain
    	chain.clear();

		//Create an array of all certs to build the chain from
		interCerts.trimToSize();
   		Certificate[] certs = new Certificate[interCerts.size()];
		for(int i = 0; i < interCerts.size(); i++) {
			certs[i] = (Certificate)interCerts.get(i);
		}
    	//Validate the chain length and that chain can be followed
    	
    	if (interCerts.isEmpty()) {
    		//throw an exceptin up
    		throw new InvalidAlgorithmParameterException(encodedStrings[10]);
    	}
    	if (certs.length == 1 && 
    		certs[0].equals(endCert) && 
    		!isSelfSigned(endCert)) {
            //throw an exception up 
    		throw new InvalidAlgorithmParameterException(encodedStrings[10]);
    	}
    	validateChain(endCert, certs);
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[3]);
		}
    }

    /*
     * validateChain will take the given EE cert and backtrack up through certs to build the chain
     */
    private void validateChain(X509Certificate endCert, Certificate[] certs) throws Exception {
		if (debug != null) {
			Object args[] = {endCert, certs};
			debug.entry(16384L, className, encodedStrings[3], args);
		}
    	
    	Hashtable certMap = new Hashtable();
    	for (int i = 0; i < certs.length; i++) {
    		Principal key = ((X509Certificate)certs[i]).getSubjectDN();
    		Vector value = (Vector)certMap.get(key);
    		if (value == null) {
    			value = new Vector();
    			value.addElement(certs[i]);
    		} else if (!value.contains(certs[i])){
    			//Don't add duplicates of the same cert!!!
    			value.addElement(certs[i]);
    		}
    		certMap.put(key, value);
    	}
    	
    	Principal endCertDN = null;
    	Vector listOfCerts = new Vector();

    	//Build the chain from the EE cert up to a self-signed cert
    	endCertDN = endCert.getSubjectDN();
    	boolean chainFound = findChain(endCert, listOfCerts, certMap);

    	if (chainFound) {
    		int i = 0;
    		Certificate[] listOfCertsCA = new Certificate[listOfCerts.size()];
    		for (int x = listOfCerts.size() - 1; x >= 0; x--) {
    			listOfCertsCA[i] = (Certificate)listOfCerts.elementAt(x);
    			if (debug != null) {
    				debug.text(16384L, className, encodedStrings[3], encodedStrings[5] + i + encodedStrings[0] + ((X509Certificate)listOfCertsCA[i]).getSubjectDN());
    			}
    			i++;
    		}
    		//Verify each link in the chain to makes sure certs verify each other
    		for (int y = 0; y < listOfCertsCA.length - 1; y++) {
    			PublicKey nextKey = listOfCertsCA[y+1].getPublicKey();
    			try {
    				listOfCertsCA[y].verify(nextKey);
    			} catch (Exception e) {
        			if (debug != null) {
            			debug.exception(16384L, className, encodedStrings[3], e);
        			}
    				throw new CertificateException(encodedStrings[2] + e.getMessage());
    			}
    		}

    		//Verify that the root cert resides in the keyStore
    		Certificate rootCA = listOfCertsCA[listOfCertsCA.length - 1];
    		boolean rootCAVerified = false;
    		//If the root isn't in the keyStore, look for a keyStore cert that signed it;
    		//otherwise a self-signed root is accepted, else the chain isn't trusted
    		
    		if (isTrusted(rootCA)) {
    			rootCAVerified = true;
    			this.trustAnchor = rootCA;
    		}

    		Certificate newRootCA = null;
    		if (!rootCAVerified) {
    			//See if the built cert root has a trusted root
        		if (this.trustKeyStore && keyStore != null) {
        			Enumeration en = keyStore.aliases();
        			while (en.hasMoreElements()) {
        				String alias = (String)en.nextElement();
        				newRootCA = keyStore.getCertificate(alias);
        				if (newRootCA != null) {
        					try {
        						rootCA.verify(newRootCA.getPublicKey());
        						rootCAVerified = true;
        						break;
        					} catch (Exception exception) {
        						//Cert didn't verify, retry
        					}
        				}
        			}
        		}
        		//A keyStore cert signed the root...append it as the trust anchor
        		if (rootCAVerified) {
    				Certificate[] listOfCertsCA2 = new Certificate[listOfCertsCA.length + 1];
    				System.arraycopy(listOfCertsCA, 0, listOfCertsCA2, 0, listOfCertsCA.length);
    				listOfCertsCA2[listOfCertsCA2.length-1] = newRootCA;
    				listOfCertsCA = listOfCertsCA2;
        			this.trustAnchor = newRootCA;
        		}
        		
        		//Verify self-signed cert
        		if (!rootCAVerified) {
            		if (isSelfSigned((X509Certificate)rootCA)) {
            			this.trustAnchor = rootCA;
            		}
        		}
        		if (!rootCAVerified && !isSelfSigned((X509Certificate)rootCA)) {
            		//We have a problem...(Chain isn't ending in a root CA)
            		throw new CertificateException(encodedStrings[4]);
        		}
    		}

			chain = new ArrayList();
    		for(int x = 0; x < listOfCertsCA.length - 1; x++) {
    			chain.add(listOfCertsCA[x]);
    		}
    	} else {
    		throw new CertificateException(encodedStrings[1]);
    	}
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[3]);
		}
    }
    
    /**
     * Returns the chain built by initChain, from the EE certificate up to
     * but not including the trust anchor.
     */
    protected List getChain() {
		if (debug != null) {
			debug.entry(16384L, className, encodedStrings[6]);
		}
    	
		if (chain != null) {
			if (debug != null) {
				debug.exit(16384L, className, encodedStrings[6]);
			}
    		return chain;
    	}
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[6]);
		}
    	return null;
    }
    
    protected Certificate getTrustAnchor() {
		if (debug != null) {
			debug.entry(16384L, className, encodedStrings[8]);
		}
		X509Certificate ca = null;
		ca = (X509Certificate)this.trustAnchor;
		
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[8]);
		}
    	return this.trustAnchor;
    }

    //Checks to see if the specified cert can be found in the trusted keystore
    private boolean isTrusted(Certificate cert) throws Exception {
		if (debug != null) {
			debug.entry(16384L, className, encodedStrings[11], cert);
		}
    	if (trustKeyStore && keyStore != null) {
    		if (keyStore.getCertificateAlias(cert) != null) {
    			if (debug != null) {
        			debug.exit(16384L, className, encodedStrings[11]);
    			}
    			return true;
    		}
    	}
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[11]);
		}
	    return false;

    }
    //Checks to see if the cert is self signed
    //Does not verify
    private boolean isSelfSigned(X509Certificate cert) {
		if (debug != null) {
			debug.entry(16384L, className, encodedStrings[9], cert);
		}
		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[9]);
		}
    	return cert.getSubjectDN().equals(cert.getIssuerDN());
    }
    
	//Loads the trusted keystore file; returns null if the file doesn't exist
	private KeyStore loadKeyStore() throws Exception {
		if (debug != null) {
			debug.entry(16384L, className, encodedStrings[16]);
		}
	    File f;

		String fileName = System.getProperty(encodedStrings[13]) +
		                  File.separator + encodedStrings[17] +
						  File.separator + encodedStrings[15] +
						  File.separator + encodedStrings[14];
		f = new File(fileName); 

		if (!f.exists()) {
			return null;
		}
			
		FileInputStream fin = new FileInputStream(f);

		char[] passwd = null;
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(encodedStrings[18]);
		} catch (KeyStoreException kse) {
	        if (debug != null) {
            	debug.exception(16384L, className, encodedStrings[16], kse);
	        }
			keyStore = KeyStore.getInstance(encodedStrings[18]);
		}
		try {
			keyStore.load(fin, passwd);
		} finally {
			fin.close();
		}

		if (debug != null) {
			debug.exit(16384L, className, encodedStrings[16]);
		}
		return keyStore;
	}

	private static final char[] stringToChars(String str) {
		char[] out = str.toCharArray();
		if (out.length < 2)
		{
			// Input string is too short. Encode it some more.
			out[0] ^= 0x5d;
		}
		return out;
	}

	private static final String[] encodedStrings = new String[] {
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
		decodeString(stringToChars("")), //$NON-NLS-1$
	};

	private static final String decodeString(char[] data)
	{
		int key0 = 0x25; int key1 = 0x1; int key2 = 0x41;
		int key3 = 0x28; int key4 = 0x5d;
		for (int i = 0, len = data.length; i < len; i++)
		{
			switch (i % 5) {
			case 0:  data[i] ^= key0; break;
			case 1:  data[i] ^= key1; break;
			case 2:  data[i] ^= key2; break;
			case 3:  data[i] ^= key3; break;
			default: data[i] ^= key4; break;
			}
		}
		return new String(data).intern();
	}
}
