/*
 * Finds a declared constructor of any access by its parameter types and makes it accessible, as a
 * PrivilegedAction that returns it; the factory argument is not kept.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

// Looks up, and makes accessible, the declared constructor of a class with the given parameter types for an
// X509Factory; null when there is none
final class ConstructorLookupAction implements PrivilegedAction<Constructor<?>>
{
    private final Class<?> cls;
    private final Class<?>[] params;

    ConstructorLookupAction(X509Factory factory, Class<?> cls, Class<?>[] params)
    {
        this.cls = cls;
        this.params = params;
    }

    public Constructor<?> run()
    {
        try
        {
            Constructor<?> constructor = cls.getDeclaredConstructor(params);
            // setAccessible lets CertPathCreateAction call a non-public constructor.
            constructor.setAccessible(true);
            return constructor;
        }
        catch (Exception e)
        {
            // A missing constructor and a refused setAccessible both give null, so callers must
            // check.
            return null;
        }
    }
}
