package com.company.product.services.util.encryption;

import com.company.product.services.core.annotations.N;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * AES-256 (CBC, PKCS5 padding) ciphers keyed from a password with PBKDF2 (HMAC-SHA256), for
 * encrypting bundles and checking passwords. The salt and the IV are random unless given.
 */
public final class AesUtils {

	public static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
	public static final String CIPHER = "AES/CBC/PKCS5Padding";
	public static final int ITERATIONS = 65536;
	public static final int KEY_BITS = 256;
	public static final int SALT_BYTES = 16;
	public static final int IV_BYTES = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	private AesUtils() {
	}

	/**
	 * An encrypting cipher with the salt and IV it uses (both needed to decrypt).
	 */
	@Getter
	@AllArgsConstructor
	public static class EncryptionParameters {
		private final Cipher cipher;
		private final byte[] salt;
		private final byte[] iv;
	}

	/**
	 * An encrypting cipher for the password with a new random salt and IV.
	 */
	public static EncryptionParameters getCipherEncryptWithSalt(String password) throws GeneralSecurityException {
		return encryptPassword(password, null, null);
	}

	/**
	 * An encrypting cipher for the password with the given salt and IV (random ones when null).
	 */
	public static EncryptionParameters encryptPassword(String password, @N byte[] salt, @N byte[] iv) throws GeneralSecurityException {
		byte[] usedSalt = salt != null ? salt : random(SALT_BYTES);
		byte[] usedIv = iv != null ? iv : random(IV_BYTES);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, usedSalt), new IvParameterSpec(usedIv));
		return new EncryptionParameters(cipher, usedSalt, usedIv);
	}

	/**
	 * A decrypting cipher for the password, salt and IV an encryption used.
	 */
	public static Cipher getCipherDecrypt(String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
		return cipher;
	}

	private static SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

}
