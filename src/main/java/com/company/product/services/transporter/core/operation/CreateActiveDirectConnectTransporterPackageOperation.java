package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Patches transporter installers with connection settings. The Linux installer has fixed-length
 * placeholders overwritten in place. The Windows executable gets a key=value payload appended
 * inside its certificate table.
 */
@Component
public class CreateActiveDirectConnectTransporterPackageOperation {

	@Autowired
	@Qualifier("AlerterTransporter")
	private Alerter alerter;

	private static final int BUFFER_SIZE = 4096;

	private static final String DC_DIRECTOR_PORT = "%DC_DIRECTOR_PORT%";
	private static final String ACTIVE_DC_ENABLE = "%ENABLE%";

	public final static String HOST = "host";
	public final static String PORT = "port";
	public final static String PASSWORD = "password";
	public final static String ENABLE = "enable";
	public final static String FINGER_PRINT = "fingerprint";
	public final static String TENANT_UUID = "tenantuuid";
	public final static String EQUALS = "=";
	public final static String PAYLOAD_SEPARATOR = ",";
	public final static int CERTIFICATE_ENTRY_OFFSET = 148;
	private static final int PAYLOAD_ALIGNMENT = 8;
	private static final String PAYLOAD_MARKER = "#NAKIVO#";

	private static final int PASSWORD_HASH_MARKER_LENGTH = 64;
	private static final int TENANT_UUID_HASH_MARKER_LENGTH = 36;
	private static final int FINGERPRINT_HASH_MARKER_LENGTH = 96;
	private static final int HOSTNAME_IP_HASH_MARKER_LENGTH = 253;



	/**
	 * I/O failures, missing placeholders included, are logged and thrown to the caller. A file where
	 * some placeholders were already overwritten is left as it is.
	 */
	public void patchLinuxInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) throws TransporterServiceException {
		Map<String, String> payloadMap = createPayloadMap(request);
		try {
			replacePlaceholder(request.getFile(), payloadMap);
			alerter.l7info("services.transporter.replace.placeholder");
		} catch (IOException e) {
			alerter.error(e);
			throw new TransporterServiceException(e);
		}
	}

	/**
	 * Replaces occurrences of placeholders in a file with specified replacement values.
	 *
	 * <p>This method reads the file in chunks, searches for placeholders, and replaces them with
	 * their corresponding replacement values. The replacement values are padded with spaces to
	 * match the length of their placeholders. The method continues to search for and replace
	 * placeholders until all specified replacements have been made.</p>
	 *
	 * <p>The input file will be modified to have the placeholders replaced by the new values.</p>
	 *
	 * @param originalFile
	 * 			the file where placeholders will be replaced
	 * @param placeholdersToReplacements
	 * 		a map where the keys are the placeholders to be replaced and the values are the replacement strings
	 * @throws IOException
	 * 		if an I/O error occurs while reading from or writing to the file
	 * @throws IOException
	 * 		if not all placeholders could be replaced
	 *
	 * @see RandomAccessFile
	 */
	private void replacePlaceholder(File originalFile, Map<String, String> placeholdersToReplacements) throws IOException {
		// The longest placeholder sets how many trailing bytes of each chunk are carried into the
		// next read, so that a placeholder split across two reads can be seen.
		int maxPlaceholderLength = placeholdersToReplacements.keySet().stream()
				.mapToInt(String::length)
				.max().orElse(0);

		RandomAccessFile raf = new RandomAccessFile(originalFile, "rw");

		long filePosition = 0;
		int bytesRead;
		byte[] buffer = new byte[BUFFER_SIZE];
		byte[] previousTail = new byte[0];
		boolean replacedInThisChunk;

		// Map to track remaining placeholders
		Map<String, String> remaining = new LinkedHashMap<>(placeholdersToReplacements);
		try {


		while ((bytesRead = raf.read(buffer)) != -1 && !remaining.isEmpty()) {
			// Merge previous tail with current buffer to catch placeholders at chunk boundaries
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(previousTail);
			baos.write(buffer, 0, bytesRead);
			byte[] combined = baos.toByteArray();

			String chunk = new String(combined, StandardCharsets.ISO_8859_1);

			replacedInThisChunk = false;

			// Go through remaining placeholders
			Iterator<Map.Entry<String, String>> it = remaining.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String placeholder = entry.getKey();
				String replacement = padToLength(entry.getValue(), placeholder.length());

				int index = chunk.indexOf(placeholder);
				boolean found = false;

				while (index != -1) {
					long absoluteReplacePos = filePosition - previousTail.length + index;

					// Write the replacement at exact position
					raf.seek(absoluteReplacePos);
					// The replacement is padded to the placeholder length, so for single-byte text
					// the file size and all later offsets stay unchanged.
					raf.write(replacement.getBytes(StandardCharsets.UTF_8));


					// Continue searching after the replaced part
					int afterIndex = index + placeholder.length();
					index = chunk.indexOf(placeholder, afterIndex);

					replacedInThisChunk = true;
					found = true;
				}

				// A placeholder leaves the map once it is found in a chunk, so later occurrences
				// further in the file are not touched.
				if (found) {
					// We found and replaced this placeholder
					it.remove();
				}
			}

			// Restore the read pointer after any writes, then move file position forward
			if (replacedInThisChunk) {
				raf.seek(filePosition + bytesRead);
			}
			filePosition += bytesRead;

			// Keep tail = last maxPlaceholderLength bytes to catch boundary matches in next iteration
			byte[] chunkBytes = chunk.getBytes(StandardCharsets.ISO_8859_1);
			int tailLength = Math.min(chunkBytes.length, maxPlaceholderLength);
			ByteArrayOutputStream tailStream = new ByteArrayOutputStream();
			tailStream.write(chunkBytes, chunkBytes.length - tailLength, tailLength);
			previousTail = tailStream.toByteArray();
		}

		} finally {
			raf.close();
		}

		// This is checked after the file is closed, so replacements already written stay in the
		// file even when this throws.
		if (!remaining.isEmpty()) {
			throw new IOException("Could not replace placeholders: " + remaining.keySet());
		}
	}

	/**
	 * Generate a string of the form: %<prefix><hash-characters>%, where number of '#' characters
	 * is exactly {@code hashCount} and, if provided, {@code prefix} is inserted after the leading '%'.
	 *
	 * <p>Examples:</p>
	 * <pre>
	 * renderHashesMarker(null, 3)  -> %###%
	 * renderHashesMarker("FOO_", 2)-> %FOO_##%
	 * renderHashesMarker("", 1)    -> %#%
	 * </pre>
	 *
	 * @param prefix optional prefix to append after the percent sign; may be null or empty
	 * @param hashCount number of '#' characters to include; must be &gt;= 0
	 * @return the assembled string in the form '%[prefix]###...#%'
	 */
	private String renderHashesMarker(String prefix, int hashCount) {
		if (hashCount < 0) {
			throw new IllegalArgumentException("hashCount must be non-negative.");
		}
		StringBuilder sb = new StringBuilder();
		sb.append('%');
		if (prefix != null) {
			sb.append(prefix);
		}
		for (int i = 0; i < hashCount; i++) {
			sb.append('#');
		}
		sb.append('%');
		return sb.toString();
	}

	public void patchWindowInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) throws TransporterServiceException {
		try {
			byte[] payloadBytes = createPayload(request);
			// Both handles open the same file. `in` reads the original and `out` rewrites it, then
			// extends it.
			try (RandomAccessFile in = new RandomAccessFile(request.getFile(), "r");
				 RandomAccessFile out = new RandomAccessFile(request.getFile(), "rw")) {
				appendToPeExecutable(in, payloadBytes, out);
				alerter.l7info("services.transporter.append.payload");
			}
		} catch (Exception e) {
			throw new TransporterServiceException(e);
		}
	}

	/*
	 * Reads the original .exe from 'in', appends 'payload', and writes to 'out'
	 */
	private void appendToPeExecutable(RandomAccessFile in, byte[] payload, RandomAccessFile out) throws IOException {
		if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
			throw new RuntimeException("Machine is BigEndian.");
		}

		// Scan for the PE signature "PE\0\0"
		boolean peFound = false;
		while (in.getFilePointer() < in.length()) {
			byte c1 = in.readByte();
			if (c1 == 0x50) {
				byte c2 = in.readByte();
				if (c2 == 0x45) {
					c1 = in.readByte();
					if (c1 == 0x00) {
						c2 = in.readByte();
						if (c2 == 0x00) {
							peFound = true;
							break;
						}
					}
				}
			}
		}
		if (!peFound) {
			throw new RuntimeException("Input is not a valid PE Executable");
		}

		// Read Certificate's Entry
		in.seek(in.getFilePointer() + CERTIFICATE_ENTRY_OFFSET);
		// 148 bytes past the signature lies the Certificate Table entry: a 4-byte file offset
		// followed by a 4-byte size. RandomAccessFile reads big-endian while PE fields are
		// little-endian, hence reverseBytes.
		int certOffset = Integer.reverseBytes(in.readInt());
		// Position of the size field, kept so the grown size can be written back later.
		long certLengthPos = in.getFilePointer();
		int certLength = Integer.reverseBytes(in.readInt());

		// Read Certificate Header
		in.seek(certOffset);
		// The first field of the certificate header is its own length, which must agree with the
		// table entry.
		int certLength2 = Integer.reverseBytes(in.readInt());

		// Verify lengths
		if (certLength != certLength2) {
			throw new RuntimeException("Certificate lengths do not match");
		}
		// The payload is appended at the end of the file, so it only lands inside the certificate
		// data if that data already ends the file.
		if (certOffset + certLength != in.length()) {
			throw new RuntimeException("Certificate not at end of file");
		}

		// Copy the original file into out
		in.seek(0);
		byte[] buffer = new byte[8192];
		int len;
		// Since both handles share one file, this copy rewrites identical bytes and leaves `out`
		// at end of file, where the payload is then written.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}

		// Write payload + padding
		int payloadSize = payload.length;
		// Pads the payload to a multiple of 8 bytes, the alignment PE certificate entries use. A
		// 45-byte payload gets 3 padding bytes; a 48-byte payload gets 0.
		int padding = (PAYLOAD_ALIGNMENT - (payloadSize % PAYLOAD_ALIGNMENT)) % PAYLOAD_ALIGNMENT;
		out.write(payload);
		if (padding > 0) {
			byte[] pad = new byte[padding];
			out.write(pad);
		}

		// Update new lengths
		int newCertLength = certLength + payloadSize + padding;

		// Write new length in Certificate Entry
		out.seek(certLengthPos);
		// The entry and the header both get the same new length, so the equality check above still
		// holds on the patched file. For example, 8192 + 45 + 3 = 8240.
		out.writeInt(Integer.reverseBytes(newCertLength));

		// Write new length in Certificate Header
		out.seek(certOffset);
		out.writeInt(Integer.reverseBytes(newCertLength));

		// The payload carries the password, so it is masked before logging
		String loggedPayload = new String(payload, StandardCharsets.UTF_8)
				.replaceAll(PASSWORD + EQUALS + "[^" + PAYLOAD_SEPARATOR + "]*", PASSWORD + EQUALS + "***");
		alerter.l7info("services.transporter.wrote.payload.size", payloadSize, padding, loggedPayload);
	}


	/**
	 * Left-justifies with trailing spaces, so "true" for "%ENABLE%" becomes "true" plus four
	 * spaces. A longer input is returned whole, not truncated.
	 */
	private String padToLength(String input, int targetLength) {
		return String.format("%-" + targetLength + "s", input);
	}

	/**
	 * Produces the marker followed by comma-terminated key=value pairs, including a trailing
	 * comma. Null request values appear as the text "null".
	 */
	private static byte[] createPayload(CreateActiveDirectConnectTransporterPackageRequest request) {

		String payload = PAYLOAD_MARKER
				+ HOST + EQUALS + request.getIpAddress() + PAYLOAD_SEPARATOR
				+ PORT + EQUALS + request.getPort() + PAYLOAD_SEPARATOR
				+ PASSWORD + EQUALS + request.getActiveDcAppPassword() + PAYLOAD_SEPARATOR
				+ ENABLE + EQUALS + true + PAYLOAD_SEPARATOR
				+ FINGER_PRINT + EQUALS + request.getFingerprint() + PAYLOAD_SEPARATOR
				+ TENANT_UUID + EQUALS + request.getTenantUuid() + PAYLOAD_SEPARATOR;
		return payload.getBytes(StandardCharsets.UTF_8);
	}

	private Map<String, String> createPayloadMap(CreateActiveDirectConnectTransporterPackageRequest request) {
		Map<String, String> payloadMap = new LinkedHashMap<>();

		// Keys are the placeholders in the Linux installer, and each value must fit its
		// placeholder length. For example, the host marker is 255 characters: 253 '#' plus two
		// '%'.
		payloadMap.put(ACTIVE_DC_ENABLE, String.valueOf(true));
		payloadMap.put(renderHashesMarker(null, HOSTNAME_IP_HASH_MARKER_LENGTH), request.getIpAddress());
		payloadMap.put(DC_DIRECTOR_PORT, String.valueOf(request.getPort()));
		// The single quotes around the password count toward the 66-character marker.
		payloadMap.put(renderHashesMarker(null, PASSWORD_HASH_MARKER_LENGTH), "'" + request.getActiveDcAppPassword() + "'");
		payloadMap.put(renderHashesMarker(null, TENANT_UUID_HASH_MARKER_LENGTH), request.getTenantUuid());
		payloadMap.put(renderHashesMarker(null, FINGERPRINT_HASH_MARKER_LENGTH), request.getFingerprint());

		return payloadMap;
	}
}
