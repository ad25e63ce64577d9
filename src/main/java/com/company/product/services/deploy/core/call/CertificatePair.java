package com.company.product.services.deploy.core.call;

/**
 * A certificate with its private key, PEM encoded (key first, then certificate), and the SHA-256 fingerprint of the
 * certificate.
 */
public class CertificatePair {

    private final String pem;
    private final byte[] fingerprint;

    public CertificatePair(String pem, byte[] fingerprint) {
        this.pem = pem;
        this.fingerprint = fingerprint;
    }

    public String getPem() {
        return pem;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
