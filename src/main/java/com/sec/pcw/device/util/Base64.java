package com.sec.pcw.device.util;

/**
 * Standard Base64 with padding and no line breaks.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
