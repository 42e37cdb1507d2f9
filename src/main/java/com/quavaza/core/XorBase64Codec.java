package com.quavaza.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class XorBase64Codec {

    /** XORs the Base64-decoded input with the key bytes and returns the result Base64-encoded. */
    public static String xorDecode(String base) {
        // Stays empty if UTF-8 is reported unsupported.
        String xorDecoded = "";
        try {
            byte[] xor = ("XOR_KEY_PLACEHOLDER").getBytes("UTF-8");
            byte[] xordBytes = Base64.decode(base, Base64.NO_WRAP);
            byte[] chars = new byte[xordBytes.length];
            for (int i = 0; i < xordBytes.length; i++) {
                // Byte i of the decoded input is XORed with byte i of the key bytes.
                chars[i] = (byte) (xordBytes[i] ^ xor[i]);
            }
            // NO_WRAP keeps the output on one line with no trailing newline.
            xorDecoded = Base64.encodeToString(chars, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // Should not happen
        }
        return xorDecoded;

    }

}
