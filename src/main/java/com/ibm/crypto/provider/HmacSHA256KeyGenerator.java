/*
 * Key generator whose generation logic is all inherited from BaseKeyGenerator. It only passes an
 * algorithm string and the value 64 to that constructor, and it refuses construction when
 * IBMJCE.isVerified returns false.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator extends BaseKeyGenerator
{
  public HmacSHA256KeyGenerator()
  {
    // Java requires super to run first, so the verification check happens after the base class is
    // constructed.
    super(strings[0], 64);
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[1]); 
  }

    private static final String[] strings;

    // Strings are stored XOR-masked and decoded once at class load.
    static {
        // Two entries are decoded: the first goes to the base constructor, and the second is the
        // SecurityException message.
        String[] decoded = new String[] { "", "" };
        for (int m = 0; m < decoded.length; m++) {
            char[] arrayOfChar = decoded[m].toCharArray();
            for (int n = 0; n < arrayOfChar.length; n++)
                switch (n % 5)
                {
                case 0:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x68));
                    break;
                case 1:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x55));
                    break;
                case 2:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x26));
                    break;
                case 3:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x69));
                    break;
                default:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x59));
                }
            decoded[m] = new String(arrayOfChar).intern();
        }
        strings = decoded;
    }
}
