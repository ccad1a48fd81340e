/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: a hex dump of a byte array, 16 bytes a line
 * with their offset and printable characters, written plainly.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += 16) {
            sb.append(String.format("%04X: ", off));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < buf.length) {
                    sb.append(String.format("%02X ", buf[i] & 0xFF));
                    char c = (char) (buf[i] & 0xFF);
                    text.append(c >= 0x20 && c < 0x7F ? c : '.');
                } else {
                    sb.append("   ");
                }
                if (i == off + 7)
                    sb.append(' ');
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
