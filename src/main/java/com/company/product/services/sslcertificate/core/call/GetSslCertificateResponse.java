/*
 * Carries a summary of one X.509 certificate for callers of SslCertificateService. The constructor
 * fixes the names, serial number, validity dates, raw certificate and fingerprint. The queue
 * certificate type is the one value that changes after construction, through its setter.
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.constants.CommonConstants;

import java.security.cert.X509Certificate;

import org.joda.time.DateTime;

public class GetSslCertificateResponse
{
    private final String issuedTo;
    private final String issuedBy;
    private final String serialNumber;
    private final DateTime notBefore;
    private final DateTime notAfter;
    private final X509Certificate cert;
    /**
     * Not final but has no setter, so it keeps its constructor value.
     */
    private String fingerprint;
    /**
     * Stays null unless setQueueCertificateType is called. In SslCertificateService only
     * getCurrentSslCertificate sets it.
     */
    private CommonConstants.QUEUE_CERTIFICATE_TYPE queueCertificateType;

    public GetSslCertificateResponse(String issuedTo, String issuedBy, String serialNumber, DateTime notBefore, DateTime notAfter, X509Certificate cert, String fingerprint) {
        this.issuedTo = issuedTo;
        this.issuedBy = issuedBy;
        this.serialNumber = serialNumber;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.cert = cert;
        this.fingerprint = fingerprint;
    }

    public String getIssuedTo() {
        return issuedTo;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public DateTime getNotBefore() {
        return notBefore;
    }

    public DateTime getNotAfter() {
        return notAfter;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public CommonConstants.QUEUE_CERTIFICATE_TYPE getQueueCertificateType() {
        return queueCertificateType;
    }

    public void setQueueCertificateType(CommonConstants.QUEUE_CERTIFICATE_TYPE queueCertificateType) {
        this.queueCertificateType = queueCertificateType;
    }

    @Override
    public String toString() {
        // Output spans several lines and ends with the certificate's own toString, which can be
        // long.
        return "GetSSLCertificateResponse{" +
                "\nIssued to='" + issuedTo + '\'' +
                ",\n Serial number=" + serialNumber +
                ",\n Fingerprint=" + fingerprint+
                ",\n Issued by='" + issuedBy + '\'' +
                ",\n Not before='" + notBefore + '\'' +
                ",\n Not after='" + notAfter + '\'' +
                ",\n Raw data='" + cert + '\'' +
                '}';
    }
}
