/*
 * Reads, verifies and stores licences as properties text and turns each into a ProductLicense.
 * readLicense and deserialize both parse the text into a sorted map, strip the signature and
 * digest entries, and rebuild the licence with toLicense. They differ in what they check:
 * readLicense verifies the RSA signature over the canonical text, and deserialize with sealed
 * compares a SHA-256 digest. serialize writes that same canonical text, so a sealed stored licence
 * read back by deserialize reproduces the digest it carries. canonical and escape define the bytes
 * that signature and digest depend on; changing either breaks every licence already signed or
 * stored.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Licence file format: a properties text (UTF-8). The keys uuid, type, owner, productVersion,
 * purpose and vendor hold the licence identity; "signature" holds the Base64 SHA256withRSA
 * signature made by the licence issuer over the canonical form of all other entries (sorted by
 * key, one "key=value\n" line each); every other key is a licence property. A licence is accepted
 * only when that signature verifies with the product's public key.
 */
public class LicensingApiServiceImpl implements LicensingApiService {

    /**
     * Entry names of the identity fields; toLicense moves these out of the property map, and
     * serialize writes them back over any property that has the same name.
     */
    static final String KEY_UUID = "uuid";
    static final String KEY_TYPE = "type";
    static final String KEY_OWNER = "owner";
    static final String KEY_PRODUCT_VERSION = "productVersion";
    static final String KEY_PURPOSE = "purpose";
    static final String KEY_VENDOR = "vendor";
    /**
     * Never part of the signed or digested content: both readers remove the signature and digest
     * entries before computing the canonical form.
     */
    static final String KEY_SIGNATURE = "signature";
    static final String KEY_DIGEST = "digest";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    @Override
    public ProductLicense readLicense(byte[] licenseRaw, InputStream keyStream) throws LicensingApiServiceException {
        // Empty input is refused before anything is read, so keyStream stays untouched.
        if (licenseRaw == null || licenseRaw.length == 0) {
            throw new LicensingApiServiceException("empty license");
        }
        if (keyStream == null) {
            throw new LicensingApiServiceException("no public key to verify the license");
        }
        try {
            // The key is read before the licence, so an unreadable key fails as the generic
            // verification error even when the licence file itself is well formed.
            PublicKey publicKey = readPublicKey(keyStream.readAllBytes());
            Map<String, String> entries = parse(licenseRaw);
            String signature = entries.remove(KEY_SIGNATURE);
            // A digest line, as written by a sealed serialize, is dropped so that it neither
            // enters the signed content nor becomes a property.
            entries.remove(KEY_DIGEST);
            if (signature == null || signature.isBlank()) {
                throw new LicensingApiServiceException("license is not signed");
            }
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(canonical(entries));
            // trim drops whitespace around the Base64 text; malformed Base64 throws
            // IllegalArgumentException, which the last catch wraps.
            if (!verifier.verify(Base64.getDecoder().decode(signature.trim()))) {
                throw new LicensingApiServiceException("license signature is not valid");
            }
            return toLicense(entries);
        } catch (LicensingApiServiceException e) {
            throw e;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new LicensingApiServiceException("license cannot be verified", e);
        }
    }

    @Override
    public byte[] serialize(ProductLicense license, boolean sealed) throws LicensingApiServiceException {
        if (license == null || license.getUuid() == null) {
            throw new LicensingApiServiceException("license without uuid cannot be stored");
        }
        // Sorted map; null property values are skipped because escape cannot take null.
        Map<String, String> entries = new TreeMap<>();
        license.getProperties().forEach((k, v) -> {
            if (v != null) {
                entries.put(k, v);
            }
        });
        // Identity fields are put after the properties, so they replace any property that uses the
        // same name.
        putIfNotNull(entries, KEY_UUID, license.getUuid());
        putIfNotNull(entries, KEY_TYPE, license.getRawType());
        putIfNotNull(entries, KEY_OWNER, license.getOwnerName());
        putIfNotNull(entries, KEY_PRODUCT_VERSION, license.getProductVersion());
        putIfNotNull(entries, KEY_PURPOSE, license.getPurpose());
        putIfNotNull(entries, KEY_VENDOR, license.getVendor());
        // Example: uuid 7 and type trial give two lines, type=trial then uuid=7, each ending in a
        // newline.
        byte[] content = canonical(entries);
        if (!sealed) {
            return content;
        }
        String digest = digest(content);
        // The hex digest needs no escaping; the line is appended after the sorted content, and
        // parse does not mind because Properties ignores the order of lines.
        byte[] digestLine = (KEY_DIGEST + "=" + digest + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[content.length + digestLine.length];
        System.arraycopy(content, 0, result, 0, content.length);
        System.arraycopy(digestLine, 0, result, content.length, digestLine.length);
        return result;
    }

    @Override
    public ProductLicense deserialize(byte[] data, boolean sealed) throws LicensingApiServiceException {
        if (data == null || data.length == 0) {
            throw new LicensingApiServiceException("empty stored license");
        }
        try {
            Map<String, String> entries = parse(data);
            String digest = entries.remove(KEY_DIGEST);
            entries.remove(KEY_SIGNATURE);
            // The digest is recomputed over the canonical form of the parsed entries; because
            // serialize wrote exactly that form, an unchanged licence matches, while an edited,
            // added or removed entry does not. Without sealed, a digest that is present is simply
            // discarded.
            if (sealed && (digest == null || !digest.equals(digest(canonical(entries))))) {
                throw new LicensingApiServiceException("stored license has been altered");
            }
            return toLicense(entries);
        } catch (IOException e) {
            throw new LicensingApiServiceException(e);
        }
    }

    @Override
    public PublicKey readPublicKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Properties.load undoes what escape wrote and keeps the last of duplicate keys; the TreeMap
     * keeps the entries sorted by key.
     */
    private static Map<String, String> parse(byte[] raw) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(new ByteArrayInputStream(raw), StandardCharsets.UTF_8));
        Map<String, String> entries = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            entries.put(name, properties.getProperty(name));
        }
        return entries;
    }

    private static byte[] canonical(Map<String, String> entries) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts even a LinkedHashMap, so the same entries always give the
        // same bytes whatever their order.
        new TreeMap<>(entries).forEach((k, v) -> sb.append(escape(k)).append('=').append(escape(v)).append('\n'));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Escapes the characters that Properties.load treats specially, so that a canonical text
     * reads back to the same entries.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '=', ':', '#', '!' -> sb.append('\\').append(c);
                // Properties.load ends a key at a space and drops leading spaces of a value.
                // Example: key a b with value x=y becomes a\ b=x\=y.
                case ' ' -> sb.append("\\ ");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String digest(byte[] content) throws LicensingApiServiceException {
        try {
            // SHA-256 rendered as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new LicensingApiServiceException(e);
        }
    }

    private static ProductLicense toLicense(Map<String, String> entries) throws LicensingApiServiceException {
        // A LinkedHashMap copy keeps the sorted order of the parsed entries and leaves the
        // caller's map untouched; each remove below takes one identity field out, so only the
        // remaining entries become properties.
        Map<String, String> properties = new LinkedHashMap<>(entries);
        String uuid = properties.remove(KEY_UUID);
        if (uuid == null || uuid.isBlank()) {
            throw new LicensingApiServiceException("license has no uuid");
        }
        return new ProductLicense()
                .setUuid(uuid)
                .setRawType(properties.remove(KEY_TYPE))
                .setOwnerName(properties.remove(KEY_OWNER))
                .setProductVersion(properties.remove(KEY_PRODUCT_VERSION))
                .setPurpose(properties.remove(KEY_PURPOSE))
                .setVendor(properties.remove(KEY_VENDOR))
                .setProperties(properties);
    }
}
