/*
 * Encrypts text with DES in ECB mode with PKCS5 padding, keyed by the desKey property, and returns
 * lowercase hex.
 */
package com.soltevan.platform.util;

import com.jfinal.kit.PropKit;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密，密钥为myconfig.properties的desKey，结果为小写十六进制
 */
public class DESUtil {

	public static String encrypt(String source) {
		try {
			// DESKeySpec uses the first 8 key bytes and throws if fewer exist; that exception is
			// rethrown below as IllegalStateException.
			byte[] key = PropKit.use("myconfig.properties").get("desKey").getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			StringBuilder sb = new StringBuilder();
			// Padding rounds up to the next multiple of 8, so 5 bytes of input give 8 bytes (16
			// hex characters) and 8 bytes give 16 (32 characters); %02x prints byte -1 as "ff".
			for (byte b : cipher.doFinal(source.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException("DES加密失败", e);
		}
	}
}
