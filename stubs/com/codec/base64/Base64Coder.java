/*
 * Stand-in for the Base64Coder library: hands on to the JDK's Base64.
 */
package com.codec.base64;

import java.util.Base64;

public class Base64Coder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
