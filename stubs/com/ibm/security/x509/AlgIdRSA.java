/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdRSA: the AlgorithmIdentifier of RSA keys,
 * rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class AlgIdRSA extends AlgorithmId {

    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 1, 1 }), new byte[] { 0x05, 0x00 });
    }
}
