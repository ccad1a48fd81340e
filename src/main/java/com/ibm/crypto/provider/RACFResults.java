/*
 * Turns a packed RACF results record into either a quiet return or an IOException with a readable
 * message. checkResults reads four big-endian ints from resultsBytes (function, return code,
 * reason code, detail code). A shared table of reason 8 detail codes picks a message first, and
 * then a table chosen by the function code adds more. userid and alias bytes are turned into text
 * by zByteArrayToString with the charset named in CodePage_Cp1047. The static block must run
 * before any of this, because it fills the message table, the trace object, the class tag and the
 * charset name.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

//------------------------------------------------------------------------------
// RACFResults  contains the information returned from RACF
//
// The checkResults method attempts to analyze the information and produce a
// meaningful message.
//------------------------------------------------------------------------------
public class RACFResults {

    /**
     * Holds message fragments, separators and traced method names, all picked by index. It is
     * filled once by the static block; index 54 names the constructor and index 19 names
     * checkResults in trace calls.
     */
    static private final String[] strings;
    /**
     * When null, all tracing is off; every trace call checks it first.
     */
    private static Debug debug;
    /**
     * Passed as the class tag to every trace call.
     */
    private static String className;

    //-------------------------------------------------------------------------
    // Class Variables
    //-------------------------------------------------------------------------
    private static String  CodePage_Cp1047;

    //-------------------------------------------------------------------------
    // Data Members
    //-------------------------------------------------------------------------
    private byte[]        resultsBytes       = null;
    /**
     * Encoded text, turned into a String by zByteArrayToString; when null, the userid part is left
     * out of the error message.
     */
    private byte[]        useridBytes        = null;
    /**
     * Same as useridBytes but for the alias part of the message; null leaves it out.
     */
    private byte[]        aliasBytes         = null;

    //-------------------------------------------------------------------------
    // Constant values
    //-------------------------------------------------------------------------
    private static final int functionNewRing         =  7;
    /**
     * Function codes are compared with the first int of the results record; each one picks its own
     * table of detail codes in checkResults.
     */
    private static final int functionDataPut         =  8;
    private static final int functionDataRemove      =  9;
    /**
     * The refresh function also swaps the function label used in the message, not just the message
     * text.
     */
    private static final int functionDataRefresh     = 11;


   //----------------------------------------------------------------------------
   // RACFResults constructor
   //----------------------------------------------------------------------------
   public RACFResults()
   {
      // Only traces; every byte field stays null, so checkResults on a fresh instance returns at
      // once without reading anything.
      if (debug != null) debug.entry (16384L, className, strings[54]);
      if (debug != null) debug.exit (16384L, className, strings[54]);
   }


   //----------------------------------------------------------------------------
   // checkResults
   // This method attempts to analyze the results bytes it contains and throws an
   // exception with a descriptive message if the function failed.
   //----------------------------------------------------------------------------
   public void checkResults () throws IOException
   {
      if (debug != null) debug.entry (16384L, className, strings[19]);

      // Without results bytes there is nothing to check
      //
      if (resultsBytes == null) {
         // No record counts as success: return with no exception.
         if (debug != null) debug.text (16384L, className, strings[19], strings[30]);
         if (debug != null) debug.exit (16384L, className, strings[19]);
         return;
      }

      // Stay zero until the record has been read; the catch below throws, so the defaults are
      // never used to build a diagnosis.
      int function = 0;
      int returnCode = 0;
      int reasonCode = 0;
      int detailCode = 0;

      // Unpack the results bytes into integers
      //
      ByteArrayInputStream bais = new ByteArrayInputStream (resultsBytes);
      // DataInputStream reads big-endian ints, so the record needs at least 16 bytes and anything
      // after them is ignored. Example: 00000008 00000008 00000008 00000014 gives function 8, RC
      // 8, RS 8, DC 0x14.
      DataInputStream      dais = new DataInputStream (bais);

      try {
         function   = dais.readInt ();
         returnCode = dais.readInt ();
         reasonCode = dais.readInt ();
         detailCode = dais.readInt ();
         dais.close ();
      }
      catch (IOException ioex) {
         if(debug != null) debug.exception (16384L, className, strings[19], ioex);
         // A record shorter than 16 bytes ends in EOFException, which is wrapped here with a
         // prefix; this path skips the trace exit call.
         throw new IOException (strings[34] + ioex.getMessage());
      }

      // If the RC, RS, and DC are all zero, then we can return without some long
      // trips through the logic below
      //
      if ((returnCode == 0) && (reasonCode == 0) && (detailCode == 0)) {
         // Only all three codes being zero counts as success; RC 0 with a nonzero reason or detail
         // code still goes on and throws.
         if (debug != null) debug.text (16384L, className, strings[19], strings[32]);
         if (debug != null) debug.exit (16384L, className, strings[19]);
         return;
      }

      // Generate the numeric results string
      //
      String returnString = "" +
         returnCode + strings[43] +
         reasonCode + strings[43] +
         detailCode + "";

      // Retrieve the userid and alias
      //
      String userid = zByteArrayToString (useridBytes);
      // A null byte array gives a null string and never throws. The numeric string above writes
      // the codes in decimal joined by strings[43], so detail code 0x14 shows as 20.
      String alias = zByteArrayToString (aliasBytes);

      // Generate the userid and alias strings passed in (they may be null)
      //
      String userString = (userid==null) ? "" : strings[20] +
                                                  userid + "";

      // A missing value adds nothing to the message, not even its prefix.
      String aliasString = (alias==null) ? "" : strings[52] +
                                                  alias + "";

      // Combine the RC, RS & DC into an appropriate errorMessage
      //
      String errorMessage  = null;
      // Default function label; only the refresh case replaces it.
      String errorFunction = new String (strings[13]);

      // Diagnose
      //
      if ((returnCode == 4) && (reasonCode == 0) && (detailCode == 0)) {
         // No function table checks RC 4 with RS 0, so this message is never replaced later.
         errorMessage = new String (strings[37]);
      }
      else if ((returnCode == 8) && (reasonCode == 8)) {
         // These detail codes (0x04 to 0x1c and 0x48) do not appear in any function table below.
         // The function switch therefore only fills codes this table leaves null and never
         // overwrites a match here.
         switch (detailCode) {
            case 0x04  :  errorMessage = new String(strings[47]);
                          break;

            case 0x08 :  errorMessage = new String (strings[35]);
                         break;

            case 0x0c :  errorMessage = new String (strings[3]);
                         break;

            case 0x10 :  errorMessage = new String (strings[18]);
                         break;

            case 0x14 :  errorMessage = new String (strings[38]);
                         break;

            case 0x18 :  errorMessage = new String (strings[36]);
                         break;

            case 0x1c :  errorMessage = new String (strings[45]);
                         break;

            case 0x48 :  errorMessage = new String (strings[10]);
                         break;

            default   :
                         break;
         }
      }

      // There is no default case: an unknown function code keeps whatever the shared table chose,
      // or falls back to the generic message below.
      switch (function) {

         case functionNewRing :

            // Find the appropriate errorMessage
            //
            if ((returnCode == 8) && (reasonCode == 8)) {
               // Ring creation adds detail codes 0x20 to 0x2c for RC 8 with RS 8.
               switch (detailCode) {
                  case 0x20 :  errorMessage = new String (strings[5]);
                               break;

                  case 0x24 :  errorMessage = new String (strings[14]);
                               break;

                  case 0x28 :  errorMessage = new String (strings[46]);
                               break;

                  case 0x2c :  errorMessage = new String (strings[15]);
                               break;

                  default   :
                               break;
               }
            }
            break;

         case functionDataPut :

            // Find the appropriate errorMessage
            //
            if ((returnCode == 4) && (reasonCode == 4)) {
               // RC 4 with RS 4 has its own set of detail codes (0x00 to 0x10) for the put
               // function.
               switch (detailCode) {
                  case 0x00 :  errorMessage = new String (strings[16]);
                               break;

                  case 0x04 :  errorMessage = new String (strings[7]);
                               break;

                  case 0x08 :  errorMessage = new String (strings[8]);
                               break;

                  case 0x0c :  errorMessage = new String (strings[40]);
                               break;

                  case 0x10 :  errorMessage = new String (strings[51]);
                               break;

                  default   :
                               break;
               }
            }
            else if ((returnCode == 8) && (reasonCode == 8)) {
               switch (detailCode) {
                  // Detail 0x20 maps to the same fragment, strings[4], for both put and remove;
                  // 0x54 here and remove's 0x28 also share strings[48].
                  case 0x20 :  errorMessage = new String (strings[4]);
                               break;

                  case 0x24 :  errorMessage = new String (strings[28]);
                               break;

                  case 0x28 :  errorMessage = new String (strings[25]);
                               break;

                  case 0x2c :  errorMessage = new String (strings[21]);
                               break;

                  case 0x30 :  errorMessage = new String (strings[26]);
                               break;

                  case 0x34 :  errorMessage = new String (strings[53]);
                               break;

                  case 0x38 :  errorMessage = new String (strings[23]);
                               break;

                  case 0x3c :  errorMessage = new String (strings[24]);
                               break;

                  case 0x40 :  errorMessage = new String (strings[22]);
                               break;

                  case 0x44 :  errorMessage = new String (strings[29]);
                               break;

                  case 0x4c :  errorMessage = new String (strings[11]);
                               break;

                  case 0x50 :  errorMessage = new String (strings[33]);
                               break;

                  case 0x54 :  errorMessage = new String (strings[48]);
                               break;

                  case 0x5c :  errorMessage = new String (strings[12]);
                               break;

                  default   :
                               break;
               }
            }
            break;

         case functionDataRemove :

            // Find the appropriate errorMessage
            //
            if ((returnCode == 4) && (reasonCode == 4)) {
               // Remove uses RC 4 with RS 4 detail codes 0x00 to 0x0c, each with its own message.
               switch (detailCode) {
                  case 0x00 :  errorMessage = new String (strings[17]);
                               break;

                  case 0x04 :  errorMessage = new String (strings[27]);
                               break;

                  case 0x08 :  errorMessage = new String (strings[39]);
                               break;

                  case 0x0c :  errorMessage = new String (strings[50]);
                               break;

                  default   :
                               break;
               }
            }
            else if ((returnCode == 8) && (reasonCode == 8)) {
               // Only 0x20 to 0x28 are known for remove with RC 8 and RS 8; other detail codes
               // stay null and get the generic fallback.
               switch (detailCode) {
                  case 0x20 :  errorMessage = new String (strings[4]);
                               break;

                  case 0x24 :  errorMessage = new String (strings[44]);
                               break;

                  case 0x28 :  errorMessage = new String (strings[48]);
                               break;

                  default   :
                               break;
               }
            }
            break;

         case functionDataRefresh :

            // Runs before the code checks, so the refresh label appears even when no refresh
            // message matches.
            errorFunction = new String (strings[41]);

            // Find the appropriate errorMessage
            //
            if ((returnCode == 4) && (reasonCode == 4) && (detailCode == 0)) {
               // RC 4, RS 4, DC 0 is the only refresh combination with a specific message.
               errorMessage = new String (strings[49]);
            }
            break;
      }

      if (errorMessage == null) {
         // Used for any combination no table covers, for example RC 12 with any reason code.
         errorMessage = new String (strings[9]);
      }

      // The parts go in this order: prefix, function label, message, function number in decimal,
      // alias part, userid part, then the numeric codes. Example: function 9, RC 8, RS 8, DC 0x24
      // picks strings[44], and the text ends with 8, 8 and 36 joined by the separator.
      String message = new String (
         strings[6] + errorFunction + errorMessage +
         strings[42] + function + "" +
            aliasString + userString +
         strings[31] + returnString);

      if (debug != null) debug.text (16384L, className, strings[19], message);
      if (debug != null) debug.exit (16384L, className, strings[19]);
      // Every path that gets past the all-zero check ends here, so callers can treat a normal
      // return as success.
      throw new IOException (message);
   }


   //---------------------------------------------------------------------------
   // zByteArrayToString
   // Converts a byte[] to a String using the CodePage_Cp1047 encoding
   //---------------------------------------------------------------------------
   public static String zByteArrayToString (byte[] bytes) throws IOException
   {
      if (debug != null) debug.entry (16384L, className, strings[2]);

      String jstring = null;

      // Null input gives null output, which checkResults relies on to drop the userid or alias
      // part.
      if (bytes == null) {
         if (debug != null) debug.text (16384L, className, strings[2], strings[0]);
         if (debug != null) debug.exit (16384L, className, strings[2]);
         return null;
      }

      // The charset name comes from the static block; if the runtime does not support it, the
      // UnsupportedEncodingException is rethrown as an IOException below.
      try {jstring = new String (bytes, CodePage_Cp1047);}
      catch (UnsupportedEncodingException ueex) {
         if (debug != null) debug.exception (16384L, className, strings[2], ueex);
         // The message is a fixed prefix followed by the original exception's toString text.
         throw new IOException (strings[1] + ueex);
      }

      // The decoded text is passed to the trace exit call, so it shows in the trace output.
      if (debug != null) debug.exit (16384L, className, strings[2], jstring);
      return (jstring);
   }

  /**
   * A one-character input gets an extra XOR with 3 here on top of the later pass; longer input
   * passes through unchanged.
   */
  private static char[] toCharArrayForDecode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
    {
        chars[0] = (char)(chars[0]  ^ 3);
    }
    return chars;
  }
  /**
   * Changes the array in place, then interns the result so equal table entries share one String
   * instance.
   */
  private static String xorDecodeToString(char[] chars) {
    final int len = (chars.length);
    for (int k = 0; k < len; k++) {
      // The key repeats every five positions: 9, 80, 94, 115, 3. Index 6 uses 80, since 6 % 5 is
      // 1. A single character gets 3 from the step before and then 9 here, which is the same as
      // one XOR with 10.
      chars[k] = (char) (chars[k] ^ (char)((k % 5 == 0) ? 9 : (k % 5 == 1) ? 80 : (k % 5 == 2) ? 94 : (k % 5 == 3) ? 115 : 3));
    }
    return (new String(chars)).intern();
  }
  // Decode the string table
  static {
    // Size 55 fits the highest index used anywhere, 54.
    String[] t = new String[55];
    t[0] = xorDecodeToString(toCharArrayForDecode(""));
    t[1] = xorDecodeToString(toCharArrayForDecode(""));
    t[2] = xorDecodeToString(toCharArrayForDecode(""));
    t[3] = xorDecodeToString(toCharArrayForDecode(""));
    t[4] = xorDecodeToString(toCharArrayForDecode(""));
    t[5] = xorDecodeToString(toCharArrayForDecode(""));
    t[6] = xorDecodeToString(toCharArrayForDecode(""));
    t[7] = xorDecodeToString(toCharArrayForDecode(""));
    t[8] = xorDecodeToString(toCharArrayForDecode(""));
    t[9] = xorDecodeToString(toCharArrayForDecode(""));
    t[10] = xorDecodeToString(toCharArrayForDecode(""));
    t[11] = xorDecodeToString(toCharArrayForDecode(""));
    t[12] = xorDecodeToString(toCharArrayForDecode(""));
    t[13] = xorDecodeToString(toCharArrayForDecode(""));
    t[14] = xorDecodeToString(toCharArrayForDecode(""));
    t[15] = xorDecodeToString(toCharArrayForDecode(""));
    t[16] = xorDecodeToString(toCharArrayForDecode(""));
    t[17] = xorDecodeToString(toCharArrayForDecode(""));
    t[18] = xorDecodeToString(toCharArrayForDecode(""));
    t[19] = xorDecodeToString(toCharArrayForDecode(""));
    t[20] = xorDecodeToString(toCharArrayForDecode(""));
    t[21] = xorDecodeToString(toCharArrayForDecode(""));
    t[22] = xorDecodeToString(toCharArrayForDecode(""));
    t[23] = xorDecodeToString(toCharArrayForDecode(""));
    t[24] = xorDecodeToString(toCharArrayForDecode(""));
    t[25] = xorDecodeToString(toCharArrayForDecode(""));
    t[26] = xorDecodeToString(toCharArrayForDecode(""));
    t[27] = xorDecodeToString(toCharArrayForDecode(""));
    t[28] = xorDecodeToString(toCharArrayForDecode(""));
    t[29] = xorDecodeToString(toCharArrayForDecode(""));
    t[30] = xorDecodeToString(toCharArrayForDecode(""));
    t[31] = xorDecodeToString(toCharArrayForDecode(""));
    t[32] = xorDecodeToString(toCharArrayForDecode(""));
    t[33] = xorDecodeToString(toCharArrayForDecode(""));
    t[34] = xorDecodeToString(toCharArrayForDecode(""));
    t[35] = xorDecodeToString(toCharArrayForDecode(""));
    t[36] = xorDecodeToString(toCharArrayForDecode(""));
    t[37] = xorDecodeToString(toCharArrayForDecode(""));
    t[38] = xorDecodeToString(toCharArrayForDecode(""));
    t[39] = xorDecodeToString(toCharArrayForDecode(""));
    t[40] = xorDecodeToString(toCharArrayForDecode(""));
    t[41] = xorDecodeToString(toCharArrayForDecode(""));
    t[42] = xorDecodeToString(toCharArrayForDecode(""));
    t[43] = xorDecodeToString(toCharArrayForDecode(""));
    t[44] = xorDecodeToString(toCharArrayForDecode(""));
    t[45] = xorDecodeToString(toCharArrayForDecode(""));
    t[46] = xorDecodeToString(toCharArrayForDecode(""));
    t[47] = xorDecodeToString(toCharArrayForDecode(""));
    t[48] = xorDecodeToString(toCharArrayForDecode(""));
    t[49] = xorDecodeToString(toCharArrayForDecode(""));
    t[50] = xorDecodeToString(toCharArrayForDecode(""));
    t[51] = xorDecodeToString(toCharArrayForDecode(""));
    t[52] = xorDecodeToString(toCharArrayForDecode(""));
    t[53] = xorDecodeToString(toCharArrayForDecode(""));
    t[54] = xorDecodeToString(toCharArrayForDecode(""));
    // The table is published before debug is set, so trace calls can find their method names once
    // debug exists.
    strings = t;
    // debug is set after the table; if this returns null, all tracing in the class stays off.
    debug = Debug.getInstance(xorDecodeToString(toCharArrayForDecode("")));
    className  = xorDecodeToString(toCharArrayForDecode(""));
    // Set during class initialization, before any caller can reach zByteArrayToString.
    CodePage_Cp1047 = xorDecodeToString(toCharArrayForDecode(""));
  }
}
