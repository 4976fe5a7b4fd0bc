/*
 * Encrypts and decrypts strings with password-based DES, using a fixed password and salt, and
 * wraps the ciphertext in Base64 so it can be stored as text. Decrypt only undoes Encrypt because
 * both build the same key and parameters.
 */
package com.tallavik.android.synapsesdk;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

class Encryptor {

	private static final char[] PASSWORD = "ENCRYPTOR_PASSWORD_PLACEHOLDER"
			.toCharArray();
	private static final byte[] SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };

	public static String Encrypt(String data)
			throws GeneralSecurityException, UnsupportedEncodingException {
		SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		// The salt and the iteration count of 20 must match those in Decrypt, or earlier output
		// fails to decrypt with a GeneralSecurityException.
		pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
		// Base64.DEFAULT wraps long output across lines, and Decrypt decodes with the same flag so
		// the two round-trip.
		return Base64.encodeToString(
				pbeCipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
	}

	public static String Decrypt(String encryptedData)
			throws GeneralSecurityException, UnsupportedEncodingException {
		SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
		Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
		// The bytes are read back as UTF-8 to match the encoding in Encrypt.
		return new String(pbeCipher.doFinal(Base64.decode(encryptedData,
				Base64.DEFAULT)), "UTF-8");

	}
}
