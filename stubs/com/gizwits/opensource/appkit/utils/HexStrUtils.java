package com.gizwits.opensource.appkit.utils;

/**
 * Stand-in for the Gizwits app kit's HexStrUtils (not a served artifact): bytes as lower-case hex,
 * null for none.
 */
public class HexStrUtils {
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
