package com.company.product.libs.office365.services.graph.model;

/**
 * A PKCS#12 key store (certificate with private key) and its password, used by an application to
 * sign in with a certificate instead of a client secret.
 */
public class CertificateInfo {

    private final byte[] certificateData;
    private final String password;

    public CertificateInfo(final byte[] certificateData, final String password) {
        this.certificateData = certificateData;
        this.password = password;
    }

    public byte[] getCertificateData() {
        return certificateData;
    }

    public String getPassword() {
        return password;
    }
}
