package com.company.product.utils.certificate;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Reading, checking and writing the server's certificates, keys and keystores (PEM, DER, JKS,
 * PKCS#12), on BouncyCastle.
 */
public final class CertificateUtils {

    /** Largest certificate or chain file accepted. */
    public static final long MAX_CHAIN_FILE_BYTES = 1024L * 1024L;
    /** Most certificates accepted in the certificate and intermediate files together. */
    public static final int MAX_CHAIN_CERTIFICATES = 16;
    /** Client trust store of endpoints whose certificate an administrator accepted. */
    public static final String CLIENT_TRUSTSTORE = "tomcat/cert/.client_truststore";
    public static final String CLIENT_TRUSTSTORE_PASSWORD = "changeit";

    private static final long DEFAULT_VALIDITY_DAYS = 3650;

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private CertificateUtils() {
    }

    // ---- reading

    /** Every certificate of a PEM file (any number of blocks) or of a DER file. */
    public static List<X509Certificate> readCertificates(File file) throws IOException, CertificateException {
        return readCertificates(Files.readAllBytes(file.toPath()));
    }

    private static List<X509Certificate> readCertificates(byte[] data) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates = factory.generateCertificates(new ByteArrayInputStream(data));
        List<X509Certificate> result = new ArrayList<>();
        for (Certificate c : certificates) {
            if (c instanceof X509Certificate x) {
                result.add(x);
            }
        }
        return result;
    }

    /** The private key of a PEM or DER file, decrypted with the password when it is encrypted. */
    public static PrivateKey readPrivateKey(File file, String password) throws IOException, GeneralSecurityException {
        return readPrivateKey(file, password, new Boolean[]{false});
    }

    /**
     * The private key of a PEM (PKCS#8, encrypted PKCS#8, PKCS#1/SEC1 with or without legacy
     * encryption) or DER PKCS#8 file. isEncrypted[0] tells whether the file was encrypted. An
     * encrypted key without a password gives null; a wrong password throws.
     */
    public static PrivateKey readPrivateKey(File file, String password, Boolean[] isEncrypted) throws IOException, GeneralSecurityException {
        byte[] data = Files.readAllBytes(file.toPath());
        isEncrypted[0] = false;
        String text = new String(data, StandardCharsets.US_ASCII);
        if (!text.contains("-----BEGIN")) {
            // DER PKCS#8
            try {
                return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(data));
            } catch (RuntimeException e) {
                throw new GeneralSecurityException("not a private key file", e);
            }
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            Object o;
            while ((o = parser.readObject()) != null) {
                try {
                    if (o instanceof PrivateKeyInfo info) {
                        return converter.getPrivateKey(info);
                    } else if (o instanceof PEMKeyPair pair) {
                        return converter.getKeyPair(pair).getPrivate();
                    } else if (o instanceof PKCS8EncryptedPrivateKeyInfo encrypted) {
                        isEncrypted[0] = true;
                        if (password == null) {
                            return null;
                        }
                        PrivateKeyInfo info = encrypted.decryptPrivateKeyInfo(
                                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                                        .build(password.toCharArray()));
                        return converter.getPrivateKey(info);
                    } else if (o instanceof PEMEncryptedKeyPair encrypted) {
                        isEncrypted[0] = true;
                        if (password == null) {
                            return null;
                        }
                        return converter.getKeyPair(encrypted.decryptKeyPair(
                                new JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                                        .build(password.toCharArray()))).getPrivate();
                    }
                } catch (org.bouncycastle.pkcs.PKCSException | org.bouncycastle.openssl.PEMException
                         | org.bouncycastle.operator.OperatorCreationException e) {
                    throw new GeneralSecurityException("cannot decrypt the private key (wrong password?)", e);
                }
            }
        }
        throw new GeneralSecurityException("the file holds no private key");
    }

    /** The private key and the certificate of a PKCS#12 (PFX) file's content. */
    public static Pair<PrivateKey, X509Certificate> getCertificateInfo(byte[] pkcs12, String password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] pw = password == null ? new char[0] : password.toCharArray();
        store.load(new ByteArrayInputStream(pkcs12), pw);
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                Key key = store.getKey(alias, pw);
                Certificate cert = store.getCertificate(alias);
                if (key instanceof PrivateKey pk && cert instanceof X509Certificate x) {
                    return new ImmutablePair<>(pk, x);
                }
            }
        }
        throw new GeneralSecurityException("the PKCS#12 data holds no private key with a certificate");
    }

    // ---- checks

    /** Refuses oversized files and too many certificates before anything is parsed further. */
    public static void assertChainInputSize(File certificateFile, File intermediateFile) throws IOException, CertificateException {
        int count = 0;
        for (File f : new File[]{certificateFile, intermediateFile}) {
            if (f == null) {
                continue;
            }
            if (f.length() > MAX_CHAIN_FILE_BYTES) {
                throw new IOException("The file " + f.getName() + " is larger than " + (MAX_CHAIN_FILE_BYTES / 1024) + " KB.");
            }
            count += readCertificates(f).size();
        }
        if (count > MAX_CHAIN_CERTIFICATES) {
            throw new CertificateException("The files hold " + count + " certificates; at most " + MAX_CHAIN_CERTIFICATES + " are accepted.");
        }
    }

    /** Whether issuer's key signed subject and issuer's subject is subject's issuer; validity dates are not checked. */
    public static boolean isIssuerIgnoringValidity(X509Certificate subject, X509Certificate issuer) {
        if (subject == null || issuer == null) {
            return false;
        }
        if (!subject.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            subject.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public static boolean isSelfSigned(X509Certificate certificate) {
        return isIssuerIgnoringValidity(certificate, certificate);
    }

    private static boolean isValidNow(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /** Whether the public key belongs to the private key (RSA modulus, EC parameters and point check). */
    private static boolean keysMatch(PublicKey publicKey, PrivateKey privateKey) {
        if (publicKey instanceof RSAPublicKey rsaPublic && privateKey instanceof RSAPrivateCrtKey rsaPrivate) {
            return rsaPublic.getModulus().equals(rsaPrivate.getModulus())
                    && rsaPublic.getPublicExponent().equals(rsaPrivate.getPublicExponent());
        }
        if (publicKey instanceof ECPublicKey && privateKey instanceof ECPrivateKey) {
            return signatureCheck(publicKey, privateKey, "SHA256withECDSA");
        }
        return signatureCheck(publicKey, privateKey, publicKey.getAlgorithm().equalsIgnoreCase("RSA") ? "SHA256withRSA" : null);
    }

    private static boolean signatureCheck(PublicKey publicKey, PrivateKey privateKey, String algorithm) {
        if (algorithm == null) {
            algorithm = publicKey.getAlgorithm().equalsIgnoreCase("Ed25519") ? "Ed25519" : "SHA256with" + publicKey.getAlgorithm();
        }
        try {
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            java.security.Signature signer = java.security.Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(probe);
            byte[] signature = signer.sign();
            java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Builds the chain to install: the leaf is the certificate whose key is the private key (from
     * the certificate file first, then the intermediate file); then, as long as one is found, the
     * currently valid supplied certificate that issued the last one, up to a self-signed root.
     * Everything else supplied is returned as discarded.
     */
    public static CertificateChain normalizeChain(File certificateFile, File intermediateFile, PrivateKey privateKey)
            throws IOException, CertificateException {
        if (privateKey == null) {
            throw new CertificateException("The private key could not be read.");
        }
        List<X509Certificate> supplied = new ArrayList<>(readCertificates(certificateFile));
        if (intermediateFile != null) {
            supplied.addAll(readCertificates(intermediateFile));
        }
        X509Certificate leaf = null;
        for (X509Certificate c : supplied) {
            if (keysMatch(c.getPublicKey(), privateKey)) {
                leaf = c;
                break;
            }
        }
        if (leaf == null) {
            throw new CertificateException("The certificate does not match the private key.");
        }
        List<X509Certificate> remaining = new ArrayList<>(supplied);
        removeEncoded(remaining, leaf);
        List<X509Certificate> issuers = new ArrayList<>();
        X509Certificate current = leaf;
        while (!isSelfSigned(current)) {
            X509Certificate next = null;
            for (X509Certificate candidate : remaining) {
                if (isValidNow(candidate) && isIssuerIgnoringValidity(current, candidate)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            issuers.add(next);
            removeEncoded(remaining, next);
            current = next;
        }
        return new CertificateChain(leaf, issuers, remaining);
    }

    private static void removeEncoded(List<X509Certificate> list, X509Certificate certificate) {
        list.removeIf(c -> {
            try {
                return java.util.Arrays.equals(c.getEncoded(), certificate.getEncoded());
            } catch (CertificateException e) {
                return false;
            }
        });
    }

    /**
     * How usable the CA file is for the installed certificate: UNDETERMINED when the certificate or
     * its key cannot be read, USABLE when the CA file holds the certificate's issuer (and its
     * issuers) and UNUSABLE otherwise.
     */
    public static IssuerChainState inspectIssuerChain(File certificateFile, File privateKeyFile, String keyPassword, File caFile) {
        X509Certificate leaf;
        try {
            List<X509Certificate> certificates = readCertificates(certificateFile);
            PrivateKey key = readPrivateKey(privateKeyFile, keyPassword);
            leaf = certificates.stream().filter(c -> key != null && keysMatch(c.getPublicKey(), key)).findFirst()
                    .orElse(certificates.isEmpty() || key != null ? null : certificates.get(0));
            if (leaf == null) {
                return IssuerChainState.UNDETERMINED;
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return IssuerChainState.UNDETERMINED;
        }
        if (caFile == null || !caFile.isFile() || caFile.length() == 0) {
            return IssuerChainState.UNUSABLE;
        }
        try {
            List<X509Certificate> cas = readCertificates(caFile);
            for (X509Certificate ca : cas) {
                if (isIssuerIgnoringValidity(leaf, ca)) {
                    return IssuerChainState.USABLE;
                }
            }
            return IssuerChainState.UNUSABLE;
        } catch (IOException | CertificateException | RuntimeException e) {
            return IssuerChainState.UNUSABLE;
        }
    }

    /** Whether the CA file holds a usable issuer chain for the certificate (its key needs no password). */
    public static boolean isUsableIssuerChain(File certificateFile, File privateKeyFile, File caFile) {
        return inspectIssuerChain(certificateFile, privateKeyFile, null, caFile) == IssuerChainState.USABLE;
    }

    // ---- describing

    /** SHA-256 of the certificate, as upper-case hex pairs joined by ':'. */
    public static String getFingerPrint(X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }

    /** The public key pin of a certificate: "sha256/" and the Base64 SHA-256 of its SubjectPublicKeyInfo. */
    public static String getPinnedKey(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            return "sha256/" + Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /** A one-line description of the certificates in the files, for the log; never throws. */
    public static String certInfo(File certificateFile, File intermediateFile) {
        StringBuilder sb = new StringBuilder();
        for (File f : new File[]{certificateFile, intermediateFile}) {
            if (f == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(f.getName()).append(": ");
            try {
                List<X509Certificate> certificates = readCertificates(f);
                if (certificates.isEmpty()) {
                    sb.append("no certificate");
                }
                for (int i = 0; i < certificates.size(); i++) {
                    X509Certificate c = certificates.get(i);
                    sb.append(i == 0 ? "" : ", ").append('[').append("subject=").append(c.getSubjectX500Principal().getName())
                            .append(", issuer=").append(c.getIssuerX500Principal().getName())
                            .append(", valid ").append(c.getNotBefore()).append(" - ").append(c.getNotAfter()).append(']');
                }
            } catch (IOException | CertificateException | RuntimeException e) {
                sb.append("unreadable (").append(e.getMessage()).append(')');
            }
        }
        return sb.toString();
    }

    // ---- writing

    /** Writes the leaf to the certificate file and the issuers (leaf's issuer first) to the CA file; without issuers the CA file is removed. */
    public static void writeChainAsPem(CertificateChain chain, File certificateFile, File caFile) throws IOException {
        writeFileAtomically(certificateFile, toPem(List.of(chain.getLeaf())).getBytes(StandardCharsets.US_ASCII));
        if (chain.hasIssuers()) {
            writeFileAtomically(caFile, toPem(chain.getIssuers()).getBytes(StandardCharsets.US_ASCII));
        } else if (caFile != null) {
            Files.deleteIfExists(caFile.toPath());
        }
    }

    /** Writes the key of the source file (decrypted with the password) as an unencrypted PKCS#8 PEM file readable by its owner only. */
    public static void copyPrivateKeyFileAsPem(File source, File target, String password) throws IOException, GeneralSecurityException {
        PrivateKey key = readPrivateKey(source, password);
        if (key == null) {
            throw new GeneralSecurityException("the private key is encrypted and no password was given");
        }
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(sw)) {
            pem.writeObject(PrivateKeyInfo.getInstance(key.getEncoded()));
        }
        writeFileAtomically(target, sw.toString().getBytes(StandardCharsets.US_ASCII));
        restrictToOwner(target);
    }

    /** Writes the DER or PEM certificate as a PEM file. */
    public static void generateCertificateFile(byte[] certificate, String path) throws IOException, CertificateException {
        List<X509Certificate> certificates = readCertificates(certificate);
        if (certificates.isEmpty()) {
            throw new CertificateException("no certificate");
        }
        writeFileAtomically(new File(path), toPem(certificates).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Creates a JKS keystore with one key entry: the key of keyPath and the certificate of certPath
     * followed by the issuers of caCertPath (when given). The key entry is protected by keyPassword,
     * or by the store password when null. A file that cannot be read or written fails with an
     * UncheckedIOException, an unusable key or certificate with an IllegalStateException.
     */
    public static void createKeyStoreWith(String alias, String storePassword, String keystorePath, String certPath, String keyPath,
                                          String keyPassword, String caCertPath) {
        try {
            PrivateKey key = readPrivateKey(new File(keyPath), null);
            if (key == null) {
                throw new GeneralSecurityException("the private key file is encrypted");
            }
            List<X509Certificate> chain = new ArrayList<>(readCertificates(new File(certPath)));
            if (chain.isEmpty()) {
                throw new CertificateException("no certificate in " + certPath);
            }
            if (caCertPath != null) {
                chain.addAll(readCertificates(new File(caCertPath)));
            }
            writeKeyStore(alias, storePassword, keystorePath, key, chain, keyPassword);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the keystore " + keystorePath, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the keystore " + keystorePath + ": " + e.getMessage(), e);
        }
    }

    /** Creates a JKS keystore holding a new self-signed RSA certificate with the subject and issuer names. */
    public static void createDefaultKeyStore(String alias, String storePassword, String keystorePath, String subject, String issuer,
                                             String owner) throws IOException, GeneralSecurityException {
        KeyPair keyPair = newKeyPair();
        X509Certificate certificate = selfSign(keyPair, subject, issuer);
        writeKeyStore(alias, storePassword, keystorePath, keyPair.getPrivate(), List.of(certificate), null);
        setOwner(new File(keystorePath), owner);
    }

    /** Writes a new self-signed RSA certificate and its unencrypted key as PEM files. */
    public static void createDefaultCertificateAndPrivateKey(String subject, String issuer, String certPath, String keyPath,
                                                             String owner) throws IOException, GeneralSecurityException {
        KeyPair keyPair = newKeyPair();
        X509Certificate certificate = selfSign(keyPair, subject, issuer);
        writeFileAtomically(new File(certPath), toPem(List.of(certificate)).getBytes(StandardCharsets.US_ASCII));
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(sw)) {
            pem.writeObject(PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()));
        }
        File keyFile = new File(keyPath);
        writeFileAtomically(keyFile, sw.toString().getBytes(StandardCharsets.US_ASCII));
        restrictToOwner(keyFile);
        setOwner(new File(certPath), owner);
        setOwner(keyFile, owner);
    }

    /** Writes the data to a temporary file beside the target, then moves it over the target in one step. */
    public static void writeFileAtomically(File target, byte[] data) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create folder " + parent);
        }
        Path temp = Files.createTempFile(parent != null ? parent.toPath() : Path.of("."), "." + target.getName(), ".tmp");
        try {
            Files.write(temp, data);
            try {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    // ---- remote endpoints

    /** The certificate a TLS endpoint ("https://host[:port]/...") presents; null for a non-HTTPS endpoint. */
    public static X509Certificate getCertificate(String endpoint) throws CertificateException {
        try {
            return readEndpointCertificate(endpoint);
        } catch (IOException | GeneralSecurityException e) {
            throw e instanceof CertificateException ce ? ce : new CertificateException(e);
        }
    }

    private static X509Certificate readEndpointCertificate(String endpoint) throws IOException, GeneralSecurityException {
        URI uri = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 443;
        SSLContext context = SSLContext.getInstance("TLS");
        // only reads the presented certificate; no data is exchanged over this connection
        context.init(null, new TrustManager[]{new CapturingTrustManager()}, new SecureRandom());
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new java.net.InetSocketAddress(uri.getHost(), port), 10000);
            socket.setSoTimeout(10000);
            socket.startHandshake();
            Certificate[] chain = socket.getSession().getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate x ? x : null;
        }
    }

    /**
     * Adds the given certificate of a TLS endpoint (the one the caller checked, not one fetched again) to the client
     * trust store of the server ({@link #CLIENT_TRUSTSTORE}), under the endpoint's host and port.
     */
    public static void installClientCertificate(String endpoint, X509Certificate certificate) throws CertificateException {
        try {
            storeClientCertificate(endpoint, certificate);
        } catch (IOException | GeneralSecurityException e) {
            throw e instanceof CertificateException ce ? ce : new CertificateException(e);
        }
    }

    private static void storeClientCertificate(String endpoint, X509Certificate certificate) throws IOException, GeneralSecurityException {
        if (certificate == null) {
            return;
        }
        URI uri = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        String alias = (uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 443)).toLowerCase(Locale.ROOT);
        synchronized (CertificateMaterialLock.get()) {
            File file = new File(CLIENT_TRUSTSTORE);
            KeyStore store = KeyStore.getInstance("JKS");
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    store.load(in, CLIENT_TRUSTSTORE_PASSWORD.toCharArray());
                }
            } else {
                store.load(null, null);
            }
            store.setCertificateEntry(alias, certificate);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            store.store(out, CLIENT_TRUSTSTORE_PASSWORD.toCharArray());
            writeFileAtomically(file, out.toByteArray());
        }
    }

    // ---- helpers

    private static String toPem(List<X509Certificate> certificates) throws IOException {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(sw)) {
            for (X509Certificate c : certificates) {
                pem.writeObject(c);
            }
        }
        return sw.toString();
    }

    private static void writeKeyStore(String alias, String storePassword, String keystorePath, PrivateKey key,
                                      List<X509Certificate> chain, String keyPassword) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        char[] keyPw = (keyPassword != null ? keyPassword : storePassword).toCharArray();
        store.setKeyEntry(alias, key, keyPw, chain.toArray(new Certificate[0]));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        store.store(out, storePassword.toCharArray());
        File file = new File(keystorePath);
        writeFileAtomically(file, out.toByteArray());
        restrictToOwner(file);
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        return generator.generateKeyPair();
    }

    private static X509Certificate selfSign(KeyPair keyPair, String subject, String issuer) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(DEFAULT_VALIDITY_DAYS));
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject), keyPair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (org.bouncycastle.operator.OperatorCreationException | IOException e) {
            throw new GeneralSecurityException("cannot create the certificate", e);
        }
    }

    private static void restrictToOwner(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }

    /** Best effort: gives the file to the named user (works only when the server may do so). */
    private static void setOwner(File file, String owner) {
        if (owner == null || !file.exists()) {
            return;
        }
        try {
            UserPrincipal user = file.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner);
            if (!user.equals(Files.getOwner(file.toPath()))) {
                Files.setOwner(file.toPath(), user);
            }
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            // not allowed or no such user: the file keeps its owner
        }
    }

    /** Accepts any server certificate and remembers it; used only to read what an endpoint presents. */
    private static final class CapturingTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            throw new UnsupportedOperationException("client authentication is not used");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // reading only
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
