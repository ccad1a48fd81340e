package com.ibm.crypto.provider;

/**
 * A cipher mode that carries an IV from block to block (every mode but ECB).
 */
interface FeedbackCipher {

    // The name of the mode
    String getFeedback();

    // The IV the mode started with
    byte[] getIV();

    // Puts the mode back at its IV, for the next message
    void reset();
}
