/*
 * Decrypts Base64 ciphertext with an RSA public key supplied as Base64 X.509 bytes, one block at a
 * time, and returns UTF-8 text.
 */
package com.soltevan.platform.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA公钥解密：密文与公钥均为Base64
 */
public class RSAUtils {

	public static String decByPub(String data, String publicKey) throws Exception {
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The MIME decoder ignores line breaks inside the Base64 text.
		byte[] encrypted = Base64.getMimeDecoder().decode(data);
		// The block length is the modulus size in bytes: 1024 bits gives (1024+7)/8 = 128, so 256
		// bytes of ciphertext decrypt as two blocks.
		int block = (key.getModulus().bitLength() + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < encrypted.length; offset += block) {
			// Math.min keeps a short last chunk inside the array, and each block's plaintext is
			// appended in order.
			out.write(cipher.doFinal(encrypted, offset, Math.min(block, encrypted.length - offset)));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
