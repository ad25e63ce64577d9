/*
 * Creates an RSA 2048 key pair and a self-signed X.509 certificate for the local host name, then
 * writes them to disk in one of two forms. generate returns a Generated holder, and a caller
 * passes that holder to writeKeystore, writePem or both. Passing the same holder to each writer
 * keeps the key and certificate matched. The class holds no state between calls, so each generate
 * call makes a fresh key and serial.
 */
package com.company.product.utils.tomcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the self-signed certificate the web server uses until an administrator installs one: an RSA 2048 key and
 * a certificate for this host (and localhost), valid ten years, written as a keystore and/or PEM files.
 */
public final class SelfSignedCertificateGenerator {

    /**
     * Converted with TimeUnit to 3650 × 86,400,000 = 315,360,000,000 ms, which fits easily in a
     * long when added to the current time.
     */
    private static final long VALIDITY_DAYS = 3650;

    private SelfSignedCertificateGenerator() {
    }

    /**
     * Keeps a key pair with the certificate made from its public key; the private constructor
     * means only generate creates one, so the two always belong together.
     */
    public static final class Generated {
        private final KeyPair keyPair;
        private final X509Certificate certificate;

        private Generated(KeyPair keyPair, X509Certificate certificate) {
            this.keyPair = keyPair;
            this.certificate = certificate;
        }

        public KeyPair getKeyPair() {
            return keyPair;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }

    public static Generated generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        String host;
        try {
            // The canonical name may come from a reverse lookup; UnknownHostException is an
            // IOException, so an unresolvable host falls back to "localhost".
            host = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        // X500Name splits the string at commas into name parts, so a comma left in the host would
        // break the CN; the same name is used as issuer below, which makes the certificate
        // self-signed.
        X500Name subject = new X500Name("CN=" + host.replace(",", "") + ", O=Data Protection Server");
        long now = System.currentTimeMillis();
        // Starting one day in the past lets clients whose clocks run slightly behind this host
        // accept the certificate at once.
        Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
        // Gives a non-negative random serial of up to 64 bits, in the range 0 to 2^64 − 1.
        BigInteger serial = new BigInteger(64, new SecureRandom());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject,
                keyPair.getPublic());
        List<GeneralName> names = new ArrayList<>();
        names.add(new GeneralName(GeneralName.dNSName, host));
        if (!"localhost".equalsIgnoreCase(host)) {
            names.add(new GeneralName(GeneralName.dNSName, "localhost"));
        }
        names.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        // Marked critical, with CA set to false, so the certificate cannot be used to sign other
        // certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        return new Generated(keyPair, certificate);
    }

    /**
     * Writes the key and certificate into a keystore file under the alias.
     */
    public static void writeKeystore(Generated generated, File keystoreFile, String type, String password, String alias)
            throws Exception {
        // A null type falls back to JKS; any other type name must be one the installed providers
        // know, or getInstance throws.
        KeyStore keyStore = KeyStore.getInstance(type != null ? type : "JKS");
        // Loading with a null stream creates an empty keystore; setKeyEntry throws
        // KeyStoreException on a keystore that was never loaded.
        keyStore.load(null, null);
        // The same password protects both the entry and the store file; a null password throws
        // NullPointerException here.
        keyStore.setKeyEntry(alias, generated.getKeyPair().getPrivate(), password.toCharArray(),
                new Certificate[]{generated.getCertificate()});
        // If the folder cannot be created, opening the FileOutputStream below fails with
        // FileNotFoundException.
        File parent = keystoreFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(keystoreFile)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * Writes the certificate and the (unencrypted) private key as PEM files.
     */
    public static void writePem(Generated generated, File certificateFile, File keyFile) throws IOException {
        for (File f : new File[]{certificateFile, keyFile}) {
            File parent = f.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        try (Writer w = new FileWriter(certificateFile, StandardCharsets.US_ASCII); JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(generated.getCertificate());
        }
        try (Writer w = new FileWriter(keyFile, StandardCharsets.US_ASCII); JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(generated.getKeyPair().getPrivate());
        }
        // Read permission is first removed for everyone and then given back to the owner only;
        // setReadable(true, true) alone would leave the others' read bit as it was.
        keyFile.setReadable(false, false);
        keyFile.setReadable(true, true);
    }
}
