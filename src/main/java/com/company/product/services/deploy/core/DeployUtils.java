package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.CertificatePair;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, ids and certificates the server gives the transporters and agents it installs, and the hex form keys are
 * stored in.
 */
public final class DeployUtils {

    /**
     * Bytes of the installation id at the start of an id-and-key file (bhsvc.id).
     */
    public static final int ID_LENGTH = 16;

    /**
     * Bytes of the pre-shared key that follows the id.
     */
    public static final int KEY_LENGTH = 32;

    private static final long CERTIFICATE_VALIDITY_DAYS = 3650;
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeployUtils() {
    }

    /**
     * Lower-case hex; null for null.
     */
    public static String encodeHex(byte[] bytes) {
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }

    /**
     * The bytes of a hex string; null for null or empty text.
     *
     * @throws IllegalArgumentException for text that is not hex
     */
    public static byte[] decodeHex(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("not a hex key", e);
        }
    }

    /**
     * The content of a new id-and-key file: a random installation id followed by a random pre-shared key.
     */
    public static byte[] generateIdAndKey() {
        byte[] idAndKey = new byte[ID_LENGTH + KEY_LENGTH];
        RANDOM.nextBytes(idAndKey);
        return idAndKey;
    }

    /**
     * The pre-shared key part of an id-and-key file.
     */
    public static byte[] extractKey(byte[] idAndKey) {
        if (idAndKey == null || idAndKey.length < ID_LENGTH + KEY_LENGTH) {
            throw new IllegalArgumentException("an id-and-key holds " + (ID_LENGTH + KEY_LENGTH) + " bytes");
        }
        return Arrays.copyOfRange(idAndKey, ID_LENGTH, ID_LENGTH + KEY_LENGTH);
    }

    /**
     * A new self-signed certificate (RSA 2048, SHA-256) for the service, with its private key, as PEM, and the
     * SHA-256 fingerprint of the certificate.
     */
    public static CertificatePair generateCertificate(String commonName, String organization) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        KeyPair keyPair = generator.generateKeyPair();

        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName);
        if (organization != null) {
            name.addRDN(BCStyle.O, organization);
        }
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name.build(), new BigInteger(64, RANDOM),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(CERTIFICATE_VALIDITY_DAYS)),
                name.build(), keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(keyPair.getPrivate());
            writer.writeObject(certificate);
        }
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        return new CertificatePair(pem.toString(), fingerprint);
    }

    /**
     * True for a version of the transporter built for physical machines (any build but a NAS build, which carries
     * an "n").
     */
    public static boolean isPhysicalTransporter(String version) {
        return version != null && !version.isEmpty() && !version.contains("n");
    }
}
