/*
 * Decodes standard Base64 text to bytes with java.util.Base64.
 */
package com.lorvatix.certappkit.encoders;

/**
 * Base64 解码
 */
public class Base64 {

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
