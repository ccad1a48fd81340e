/*
 * Copies an existing SealedObject through SealedObject's copy constructor, which makes its
 * protected encodedParams field reachable, and turns those bytes into PBE AlgorithmParameters on
 * request.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

/**
 * A SealedObject that gives KeyProtector2 the PBE parameters it was sealed with.
 */
final class SealedObjectForKeyProtector extends SealedObject {

    private static final long serialVersionUID = 1L;

    SealedObjectForKeyProtector(SealedObject so) {
        super(so);
    }

    /**
     * Returns the PBE parameters (salt and iteration count) that the object was sealed with, or null
     * when it holds none.
     */
    AlgorithmParameters getParameters() throws NoSuchAlgorithmException, IOException {
        AlgorithmParameters params = null;
        if (super.encodedParams != null) {
            // getInstance throws NoSuchAlgorithmException if no installed provider supports PBE
            // parameters.
            params = AlgorithmParameters.getInstance("PBE");
            // init parses the stored encoding, and malformed bytes surface as IOException.
            params.init(super.encodedParams);
        }
        return params;
    }
}
