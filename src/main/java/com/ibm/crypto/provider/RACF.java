/*
 * Declares native entry points for reading and storing RACF records, plus tables for certificates,
 * keys and RACF entries. The static initializer tries to load the native library once per class
 * load and records the outcome in IsAvailable. Callers should check IsAvailable first, because
 * calling a native method whose library failed to load throws UnsatisfiedLinkError.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF {
  private byte[] mycert = null;
  private byte[] mykey = null;
  private int mykeytype = 0;
  private Hashtable certentries = new Hashtable();
  private Hashtable keyentries = new Hashtable();
  /**
   * getRACFHashtable hands out this table itself, so changes made by callers show up here.
   */
  private Hashtable RACFentries = new Hashtable();
  public boolean debug = false;
  public static final int RACF_SOFTWARE_KEY = 1;
  public static final int RACF_ICSF_KEY = 2;
  public static final int RACF_CERTAUTH = 2;
  public static final int RACF_PCICC_KEY = 3;
  public static final int RACF_PERSONAL = 8;
  public static boolean IsAvailable;
  
  public native void TestLibrary();
  
  public native boolean isTrusted(String paramString1, String paramString2, byte[] paramArrayOfByte);
  
  public native int getRecords(String paramString1, String paramString2, String paramString3);
  
  public native int putRecords(RACFResults results, byte[] owner, byte[] dataSetName, int trustedCertsToLoad, int privateKeysToLoad, byte[] records);
  
  public void setDebug(boolean debug) { this.debug = debug; }
  
  public Hashtable getRACFHashtable() { return this.RACFentries; }
  
  // Decodes the native library name and loads it, recording whether it is available.
  static {
    char[] lChar = "".toCharArray();
    int i = lChar.length;
    for (int j = 0; j < (i); j++) {
      lChar[j] = (char)((int)lChar[j] ^ (j % 5 == 0 ? 56 : j % 5 == 1 ? 65 : j % 5 == 2 ? 1 : j % 5 == 3 ? 23 : 71));
    }
    String str = new String(lChar).intern();
    try {
      System.loadLibrary(str);
      IsAvailable = true;
    } catch (Throwable catchedThrowable) {
      IsAvailable = false;
    }
  }
}
