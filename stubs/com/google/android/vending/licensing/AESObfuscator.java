/*
 * Stand-in for the licence library's AES obfuscator, which is not served. Values are encrypted with
 * AES under a key derived from the salt, the application id and the device id, and carry their
 * preference key, so a value read under another key or on another device is refused.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
	private static final byte[] IV = new byte[16];
	private final SecretKeySpec secret;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secret, new IvParameterSpec(IV));
		return cipher;
	}

	public String obfuscate(String original, String key) {
		if (original == null)
			return null;
		try {
			byte[] plain = (key + "\n" + original).getBytes(StandardCharsets.UTF_8);
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		if (obfuscated == null)
			return null;
		try {
			byte[] encrypted = Base64.decode(obfuscated, Base64.DEFAULT);
			String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
			if (!plain.startsWith(key + "\n"))
				throw new GeneralSecurityException("Value was stored under another key: " + key);
			return plain.substring(key.length() + 1);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
