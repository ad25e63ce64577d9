package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Checksums of files and hex conversion.
 */
public final class HashUtils {

    public enum TYPE {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512");

        private final String algorithm;

        TYPE(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    private HashUtils() {
    }

    /** The checksum of the file's content as lower-case hex. */
    public static String calculate(File file, TYPE type) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance(type.getAlgorithm());
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The bytes of a hex text; separators ':' ' ' '-' are ignored (a certificate fingerprint such as
     * "AB:CD:..." is accepted).
     */
    public static byte[] hexToByte(String hex) {
        String clean = hex.replaceAll("[:\\s-]", "");
        return HexFormat.of().parseHex(clean);
    }
}
