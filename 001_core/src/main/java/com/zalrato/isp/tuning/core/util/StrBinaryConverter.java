package com.zalrato.isp.tuning.core.util;

/**
 * Converts register values between hex and binary digit strings, 4 bits per hex digit, most
 * significant first.
 */
public class StrBinaryConverter {

    public static String HexToBin(String hex) {
        StringBuilder bin = new StringBuilder(hex.length() * 4);
        for (char c : hex.toCharArray()) {
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            bin.append("0000", bits.length(), 4).append(bits);
        }
        return bin.toString();
    }

    public static String BinToHex(String bin) {
        StringBuilder hex = new StringBuilder(bin.length() / 4);
        for (int i = 0; i + 4 <= bin.length(); i += 4) {
            hex.append(Integer.toHexString(Integer.parseInt(bin.substring(i, i + 4), 2)));
        }
        return hex.toString();
    }
}
