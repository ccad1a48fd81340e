/*
 * Acts as a provider service entry that creates cipher objects by reflection and decides which
 * keys they can take. The constructor hands type, algorithm, class name and aliases to the base
 * service and fixes fipsEnabled once, by comparing a system property with a table entry.
 * newInstance loads the registered class and calls its public no-argument constructor.
 * supportsParameter sorts a key into secret, private or public and accepts it by its encoding
 * format, turning away sensitive PKCS#11 secret and private keys.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class CipherServiceImpl extends java.security.Provider.Service {
	private final Provider provider;
	private final String className;
	private final boolean fipsEnabled;
	
	CipherServiceImpl(Provider p, String type, String algorithm, String className, String[] aliases) {
		// The attributes map is passed as null, so this service registers no attributes.
		super(p, type, algorithm, className, toList(aliases), null);
		
		this.provider =  p;
		this.className = className;
		
		// The comparison is exact and case-sensitive, and it runs only here, so later changes to
		// the property do not affect this instance.
		if (System.getProperty(stringTable[4]).equals(stringTable[3])) {
			this.fipsEnabled = true;
		} else {
			this.fipsEnabled = false;
		}
	}

	/* Converts the alias array to a list, or null if there are no aliases */
	private static List<String> toList(String[] aliasesArray) {
		return aliasesArray == null ? null : Arrays.asList(aliasesArray);
	}

	@Override
	public Object newInstance(Object ctrParamObj) throws NoSuchAlgorithmException {
		try {
			Class<?> cl = Class.forName(this.getClassName());

			cl.getConstructors(); 
			Class<?>[] classArray = new Class[1];
			classArray[0] = Class.forName(stringTable[0]);

			// ctrParamObj is not used, so the class needs a public no-argument constructor;
			// otherwise getConstructor throws and the failure is reported below.
			return cl.getConstructor().newInstance();
		} catch (Exception e) {
			// Any reflective failure is wrapped, keeping the original exception as the cause.
			throw new NoSuchAlgorithmException(e);
		}
	}
	
	@Override
	public boolean supportsParameter(Object parameterObj) {
		String algorithm,
				type,
				format;
		Key key;
		
		// Check 1: Parameter must not be null
		if (parameterObj == null) {
			return false;
		} 
		
		// Check 2: Parameter must be Key 
		if (!(parameterObj instanceof Key)) {
			throw new InvalidParameterException(stringTable[11]);
		}
		
		algorithm = this.getAlgorithm();
		type = this.getType();
		key = (Key) parameterObj;
		
		key.getAlgorithm();
		
		if (key instanceof SecretKey) {
			// Check 3: Format of SecretKey
			format = ((SecretKey) key).getFormat();		
			// For secret keys, both a null format and three table formats (matched ignoring case)
			// are accepted.
			if (format == null) {
				return true;
			} else if ((format.equalsIgnoreCase(stringTable[9]))
						|| (format.equalsIgnoreCase(stringTable[7]))
						|| (format.equalsIgnoreCase(stringTable[5]))) {
				return true;
			} else if (format.equalsIgnoreCase(stringTable[10])) {
				// Check 4: PKCS#11 requirements
				if (key instanceof PKCS11SecretKey) {
					// Check 5: PKCS#11 SecretKey must be NOT sensitive
					if (((PKCS11SecretKey) key).getSensitive()) {
						return false;
					} else {
						return true;
					}
				}
			} else 	{
				return false;
			}
		} else if (key instanceof PrivateKey) {
			// Check 3: Format of PrivateKey
			format = ((PrivateKey) key).getFormat();		
			if (format == null)	{
				return true;
			} else if (format.equalsIgnoreCase(stringTable[8])) {
				return true;
			} else if (format.equalsIgnoreCase(stringTable[10])) {
				// Check 4: PKCS#11 requirements
				if (key instanceof PKCS11PrivateKey) {
					// Check 5: PKCS#11 PrivateKey must be NOT sensitive
					if (((PKCS11PrivateKey) key).getSensitive()){
						return false;
					} else {
						return true;
					}
				}
			}  else {
				return false;
			}
		} else if (key instanceof PublicKey) {
			// Check 3: Format of PublicKey
			format = ((PublicKey) key).getFormat();		
			if (format == null)	{
				return true;
			} else if (format.equalsIgnoreCase(stringTable[6])) {
				return true;
			} else if (format.equalsIgnoreCase(stringTable[10])) {
				return true;
			} else {
				return false;
			}
		} else {
			// Check 6: Unsupported key not derived from SecretKey, PrivateKey or PublicKey 
			return false;
		}
		// Only PKCS#11-format secret or private keys that are not the matching PKCS#11 class get
		// here.
		return false;
	}
	
	private static final String[] stringTable;
	static {
		int STRING_COUNT = 12;
		String[] stringEncodings = new String[STRING_COUNT];

		// Each of the 12 entries is XORed character by character with a key that cycles on
		// position modulo 5, then interned.
		for (int stringIndex = 0; stringIndex < STRING_COUNT; stringIndex++) {
			String stringEncoding = "";
			char[] temp = stringEncoding.toCharArray();			
			for (int i = 0 ,length = temp.length ; i < length ; i++ ) {
				int key;
				switch (i % 5) {
				default : key = 60; break;
				case 0: key = 60; break;
				case 1: key = 51; break;
				case 2: key = 81; break;
				case 3: key = 43; break;
				}
				temp[i] ^= key;
			}
			stringEncodings[stringIndex] = new String(temp).intern();
		}
		
		stringTable = stringEncodings;
	}
	
	@Override
	public String toString() {
		return super.toString() + "\n" + stringTable[2] + provider + "\n" + stringTable[1] + className; //$NON-NLS-1$
	}
}
