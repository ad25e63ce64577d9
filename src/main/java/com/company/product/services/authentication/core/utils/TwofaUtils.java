/*
 * Supplies the pieces of two-factor sign-in: a random Base32 secret, the current TOTP code for it,
 * an otpauth URI for that secret and a QR image of the URI. It also makes numeric backup codes and
 * emailed pass codes. generateQrCode chains the secret, URI and PNG steps and returns the secret
 * together with the image as Base64. Email pass codes live in passCode.properties in the working
 * directory; generatePassCodeForEmail writes them and checkPassCodeFromEmail reads them back, both
 * under one shared lock.
 */
package com.company.product.services.authentication.core.utils;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;

public class TwofaUtils {
	/**
	 * Shared by the pass-code writer and checker so their reads and writes of the properties file
	 * don't interleave within this JVM.
	 */
	private static final Object LOCK = new Object();
	private static final String NUMERIC_STRING = "0123456789";
	private static final String UTF_8 = "UTF-8";
	private static final int TWO_FA_CODE_STRING_LENGTH = 6;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static final String SECRET_KEY = "secretKey";
	public static final String QR_CODE = "qrCode";

	
	/**
	 * Generate secret key for 2fa
	 */
	public static String generateSecretKey() {
		SecureRandom random = new SecureRandom();
		// Ten random bytes are 80 bits, which Base32 writes as exactly 16 characters with no
		// padding.
		byte[] bytes = new byte[10];
		random.nextBytes(bytes);
		org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();
		return base32.encodeToString(bytes);
	}

	/**
	 * Get totpCode
	 */
	public static String getTotpCode(String secretKey) {
		Base32 base32 = new Base32();
		// TOTP.getOTP takes its key as hex, so the Base32 secret is decoded and re-encoded first;
		// the code returned depends on the current time.
		byte[] bytes = base32.decode(secretKey);
		String hexKey = Hex.encodeHexString(bytes);
		return TOTP.getOTP(hexKey);
	}

	/**
	 * Create qrCode url
	 */
	public static String createQrCode(String secretKey, String userEmail, String userName) {
		try {
			String issuer = VersionService.getProductVersion().getProductName();
			String accountName = Lang.get("services.auth.twofa.qrcode.account.name", userName, userEmail);
			// URLEncoder turns spaces into '+', which is swapped for %20 so the URI carries spaces
			// the way URIs encode them; e.g. a label of 'My App:user' becomes My%20App%3Auser.
			return "otpauth://totp/" + URLEncoder.encode(issuer + ":" + accountName, "UTF-8").replace("+", "%20")
					+ "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+", "%20") + "&issuer="
					+ URLEncoder.encode(issuer, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Create qrCode img
	 */
	public static void createQrCode(String barCodeData, String filePath, int height, int width)
			throws WriterException, IOException {
		// The writer takes width before height, the reverse of this method's parameter order.
		BitMatrix matrix = new MultiFormatWriter().encode(barCodeData, BarcodeFormat.QR_CODE, width, height);
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			MatrixToImageWriter.writeToStream(matrix, "png", out);
		}
	}

	/**
	 * Generate backup codes, joined by commas
	 */
	public static String generateBackupCodes(int numberKeyCodes, int numberDigital) {
		// Unfilled slots stay null, so the duplicate check only ever matches codes already
		// accepted.
		String[] lastCode = new String[numberKeyCodes];
		int i = 0;
		while (numberKeyCodes > 0) {
			StringBuilder code = new StringBuilder(generateString(numberDigital));
			// A code already drawn is thrown away and redrawn, so every returned code is distinct;
			// e.g. 3 codes of 4 digits give something like 0412,9981,3307.
			if (!Arrays.asList(lastCode).contains(code.toString())) {
				lastCode[i] = code.toString();
				i++;
				numberKeyCodes--;
			}
		}
		return String.join(",", lastCode);
	}

	private static String generateString(int count) {

		StringBuilder builder = new StringBuilder();

		// Post-decrement runs the loop exactly count times for a positive count, and a count of
		// zero gives an empty string.
		while (count-- != 0) {
			int character = RANDOM.nextInt(NUMERIC_STRING.length());
			// append random digits one by one
			builder.append(NUMERIC_STRING.charAt(character));
		}
		return builder.toString();
	}

	/**
	 * Encode file content as Base64
	 */
	public static String encodeFileToBase64Binary(File file) {
		String encodedFile = null;
		try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			fileInputStreamReader.read(bytes);
			encodedFile = new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8);

		} catch (IOException e) {
			// On an IOException the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return encodedFile;
	}

	/**
	 * return map containing the qr-code image (Base64) and secret key
	 */
	public static HashMap<String, String> generateQrCode(String email, String name) {
		HashMap<String, String> keyCode = new HashMap<>();
		try {
			String secretKey = TwofaUtils.generateSecretKey();
			String barCodeUrl = TwofaUtils.createQrCode(secretKey, email, name);
			// The PNG goes through a temporary file, which the finally block removes whether or
			// not writing and encoding succeeded.
			File file = File.createTempFile("QRCode", ".png");
			try {
				// Both map entries are set only after the image is written; writer and IO errors
				// surface as IllegalStateException.
				TwofaUtils.createQrCode(barCodeUrl, file.getPath(), 200, 200);
				keyCode.put(SECRET_KEY, secretKey);
				keyCode.put(QR_CODE, TwofaUtils.encodeFileToBase64Binary(file));
			} finally {
				file.delete();
			}
		} catch (WriterException | IOException e) {

			throw new IllegalStateException(e);
		}
		return keyCode;
	}

	public static String removePrefixAndSuffix(String data, String prefixAndSuffix) {
		return removeSuffix(removePrefix(data, prefixAndSuffix), prefixAndSuffix);
	}

	public static String removePrefix(String data, String prefix) {
		// Null data or a null or empty prefix returns data unchanged; with an empty prefix,
		// startsWith would always be true and the loop would never end.
		if (!Objects.nonNull(data) || !Objects.nonNull(prefix) || prefix.isEmpty()) {
			return data;
		}
		int prefixLength = prefix.length();
		// Strips repeated copies, e.g. removePrefix("**a**", "*") gives "a**" and
		// removePrefixAndSuffix gives "a".
		while (data.startsWith(prefix)) {
			data = data.substring(prefixLength);
		}
		return data;
	}

	public static String removeSuffix(String data, String suffix) {
		if (!Objects.nonNull(data) || !Objects.nonNull(suffix) || suffix.isEmpty()) {
			return data;
		}
		int suffixLength = suffix.length();
		while (data.endsWith(suffix)) {
			data = data.substring(0, data.length() - suffixLength);
		}
		return data;
	}

	/**
	 * Generate passCode for user
	 */
	public static String generatePassCodeForEmail(String email) throws IOException {
		synchronized (LOCK) {
			// Six characters drawn from letters and digits (both flags true) using a fresh
			// SecureRandom.
			final String keyCode = RandomStringUtils.random(TWO_FA_CODE_STRING_LENGTH, 0, 0, true, true, null,
					new SecureRandom());
			Properties prop = new Properties();
			prop.setProperty(email, keyCode);
			// Two entries per code: email to code, and code to its send time in epoch
			// milliseconds.
			prop.setProperty(keyCode, String.valueOf(System.currentTimeMillis()));
			// Opened in append mode, so each call adds a block; when the file is loaded, the later
			// entry for the same key wins.
			try (OutputStream output = new FileOutputStream("passCode.properties", true)) {
				prop.store(output, null);
			}
			return keyCode;
		}
	}

	/**
	 * Check passCode for user
	 */
	public static boolean checkPassCodeFromEmail(String keyCode, String email, Long milliSeconds) throws IOException {
		synchronized (LOCK) {
			Properties prop = new Properties();
			try (InputStream input = new FileInputStream("passCode.properties")) {
				prop.load(input);
			}
			String passCode = prop.getProperty(email);
			// Comparing from keyCode means an email with no stored code fails the match.
			if (!keyCode.equals(passCode)) {
				return false;
			}
			Long currentTime = System.currentTimeMillis();
			Long sendMailTime = Long.parseLong(prop.getProperty(passCode));
			// Example: with milliSeconds 300000, a code sent 200000 ms ago passes and one sent
			// 400000 ms ago fails.
			if (currentTime - sendMailTime > milliSeconds) {
				return false;
			}
			// Resetting the send time to 0 makes later checks of the same code fail the age test
			// for any window shorter than the current epoch time, so a code works once; the whole
			// file is then rewritten, not appended.
			prop.setProperty(keyCode, "0");
			try (FileOutputStream output = new FileOutputStream("passCode.properties")) {
				prop.store(output, null);
			}
			return true;
		}
	}
}
