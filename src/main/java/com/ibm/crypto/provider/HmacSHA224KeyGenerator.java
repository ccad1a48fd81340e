package com.ibm.crypto.provider;

public final class HmacSHA224KeyGenerator extends BaseKeyGenerator
{
  public HmacSHA224KeyGenerator()
  {
    super(strings[0], 64);
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[1]); 
  }

    private static final String[] strings;

    // Strings are stored XOR-masked and decoded once at class load.
    static {
        String[] decoded = new String[] { "", "" };
        for (int m = 0; m < decoded.length; m++) {
            char[] arrayOfChar = decoded[m].toCharArray();
            for (int n = 0; n < arrayOfChar.length; n++)
                switch (n % 5)
                {
                case 0:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x71));
                    break;
                case 1:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x51));
                    break;
                case 2:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x74));
                    break;
                case 3:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x24));
                    break;
                default:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x52));
                }
            decoded[m] = new String(arrayOfChar).intern();
        }
        strings = decoded;
    }
}
