package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * The layout of export bundles: a zip whose entry "metadata.json" describes the bundle, the entry
 * "database-encryption-key" holds the key of its encrypted values, the other entries being written
 * by the product migrations. A bundle protected with a password is the zip
 * encrypted with AES: the header "ENCB1", the salt and the IV, then the ciphertext.
 */
final class ExportBundleFormat {

	static final String METADATA_ENTRY = "metadata.json";
	/**
	 * The database encryption key (as the userdata settings hold it) the bundle's encrypted
	 * values were written with; the import makes it the target's key.
	 */
	static final String ENCRYPTION_KEY_ENTRY = "database-encryption-key";
	static final int FORMAT_VERSION = 1;
	private static final byte[] ENCRYPTED_HEADER = "ENCB1".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] ZIP_HEADER = {'P', 'K', 3, 4};

	private ExportBundleFormat() {
	}

	static boolean isEncrypted(File file) throws IOException {
		byte[] head = readHead(file, ENCRYPTED_HEADER.length);
		return Arrays.equals(head, ENCRYPTED_HEADER);
	}

	static void encrypt(File zip, File target, String password) throws IOException, GeneralSecurityException {
		AesUtils.EncryptionParameters parameters = AesUtils.getCipherEncryptWithSalt(password);
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(target.toPath()))) {
			out.write(ENCRYPTED_HEADER);
			out.write(parameters.getSalt());
			out.write(parameters.getIv());
			try (CipherOutputStream cipherOut = new CipherOutputStream(out, parameters.getCipher()); InputStream in = Files.newInputStream(zip.toPath())) {
				in.transferTo(cipherOut);
			}
		}
	}

	private static Cipher decryptingCipher(DataInputStream in, String password) throws IOException, GeneralSecurityException {
		byte[] header = new byte[ENCRYPTED_HEADER.length];
		in.readFully(header);
		if (!Arrays.equals(header, ENCRYPTED_HEADER)) {
			throw new IOException("not an encrypted bundle");
		}
		byte[] salt = new byte[AesUtils.SALT_BYTES];
		byte[] iv = new byte[AesUtils.IV_BYTES];
		in.readFully(salt);
		in.readFully(iv);
		return AesUtils.getCipherDecrypt(password, salt, iv);
	}

	/**
	 * Whether the password opens the encrypted bundle (its plain text starts like a zip).
	 */
	static boolean matchesPassword(File file, String password) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
			Cipher cipher = decryptingCipher(in, password);
			byte[] head = new byte[ZIP_HEADER.length];
			try (InputStream plain = new CipherInputStream(in, cipher)) {
				int read = plain.readNBytes(head, 0, head.length);
				return read == head.length && Arrays.equals(head, ZIP_HEADER);
			}
		} catch (GeneralSecurityException | IOException e) {
			return false;
		}
	}

	static void decrypt(File file, File target, String password) throws IOException, GeneralSecurityException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
			Cipher cipher = decryptingCipher(in, password);
			try (InputStream plain = new CipherInputStream(in, cipher); OutputStream out = Files.newOutputStream(target.toPath())) {
				plain.transferTo(out);
			}
		}
	}

	static ExportBundleMetadata readMetadata(ZipFile zip) throws IOException {
		ZipEntry entry = zip.getEntry(METADATA_ENTRY);
		if (entry == null) {
			throw new IOException("the bundle has no " + METADATA_ENTRY);
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return SerializationUtils.getSharedGsonInstance().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ExportBundleMetadata.class);
		}
	}

	private static byte[] readHead(File file, int length) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return in.readNBytes(length);
		}
	}
}
