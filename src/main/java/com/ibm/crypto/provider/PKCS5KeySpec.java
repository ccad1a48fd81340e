/*
 * Holds a private copy of a password, hands out fresh copies of it, and overwrites its copy with
 * spaces when finalized.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * A password and the name of the algorithm that the key made from it is for; PKCS5Key and
 * PBEKeyFactory take it.
 */
public class PKCS5KeySpec implements java.security.spec.KeySpec
{
    private char[] password;

    private String algorithm;

    public PKCS5KeySpec(char[] password, String algorithm)
    {
        // Cloned so that later changes to the caller's array do not alter this spec; null stays
        // null.
        this.password = (password == null) ? null : password.clone();
        this.algorithm = algorithm;
    }

    /**
     * Returns a copy of the password, or null when there is none.
     */
    public final synchronized char[] getPassword()
    {
        return (password == null) ? null : password.clone();
    }

    public final String getAlgorithm()
    {
        return algorithm;
    }

    protected void finalize()
    {
        if (password != null) {
            Arrays.fill(password, ' ');
            password = null;
        }
    }
}
