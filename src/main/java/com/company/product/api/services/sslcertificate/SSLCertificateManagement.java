package com.company.product.api.services.sslcertificate;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import java.io.File;

/**
 * The console's SSL certificate page: the certificate the web server serves, installing a new one
 * now or queued (with the state of each install), and the queue certificate type.
 */
public interface SSLCertificateManagement {

    SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException;

    /**
     * The first intermediate certificate, or null when none is installed.
     */
    SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException;

    /**
     * files: [0] private key, [1] certificate, optional [2] intermediate certificate(s).
     */
    void installNewCertificate(String privateKeyPassword, File[] files, String queueCertificateType) throws SSLCertificateManagementException;

    OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException;

    void dismissState() throws SSLCertificateManagementException;

    InstallStateDto getInstallState();

    void updateQueueCertificateType();

    InstallStateDto getInstallQueueState();

    void dismissQueueState() throws SSLCertificateManagementException;

    String getQueueCertificateType() throws SSLCertificateManagementException;
}
