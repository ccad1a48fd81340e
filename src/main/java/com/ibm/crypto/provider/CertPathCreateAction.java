/*
 * Calls a stored constructor with stored arguments when run as a PrivilegedAction; the factory
 * argument is not kept.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

// Creates a certificate path for an X509Factory through a constructor that ConstructorLookupAction found;
// null when the constructor fails
final class CertPathCreateAction implements PrivilegedAction<Object>
{
    private final Constructor<?> constructor;
    private final Object[] args;

    CertPathCreateAction(X509Factory factory, Constructor<?> constructor, Object[] args)
    {
        this.constructor = constructor;
        this.args = args;
    }

    public Object run()
    {
        try
        {
            return constructor.newInstance(args);
        }
        catch (Exception e)
        {
            // Catching Exception turns reflection failures, and exceptions thrown by the
            // constructor, into null; Errors still propagate.
            return null;
        }
    }
}
