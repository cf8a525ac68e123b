/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or an empty string when MD5
 * is unavailable.
 */
package app.util;

import java.security.MessageDigest;

/**
 * Md5工具
 */
public class Md5Util {

    public static String md5(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char keeps only its low 8 bits, so characters above 255 lose their high bits before
        // hashing.
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++)
            byteArray[i] = (byte) charArray[i];
        byte[] md5Bytes = md.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = (md5Bytes[i]) & 0x000000ff;
            // Pads bytes below 16, so 10 becomes "0a".
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
