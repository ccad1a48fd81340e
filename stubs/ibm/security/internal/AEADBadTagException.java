/*
 * Stand-in for the outside class ibm.security.internal.AEADBadTagException: the exception that an
 * authenticated cipher (AES/GCM) throws when the tag of the data it decrypts does not match.
 */
package ibm.security.internal;

import javax.crypto.BadPaddingException;

public class AEADBadTagException extends BadPaddingException {

    private static final long serialVersionUID = 1L;

    public AEADBadTagException(String message) {
        super(message);
    }
}
