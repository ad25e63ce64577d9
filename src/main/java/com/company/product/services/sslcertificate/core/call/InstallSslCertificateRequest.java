package com.company.product.services.sslcertificate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.Getter;
import lombok.ToString;

/**
 * Uploaded certificate material to install: the private key (with its password, null when not
 * encrypted), the server certificate and optionally the intermediate certificate(s). The install
 * deletes the files when it ends.
 */
@Getter
@ToString(callSuper = true, exclude = "privateKeyPassword")
public class InstallSslCertificateRequest extends AsyncSupportedRequest {

    private final File privateKeyFile;
    private final String privateKeyPassword;
    private final File certificateFile;
    private final File intermediateCertificateFile;

    public InstallSslCertificateRequest(File privateKeyFile, String privateKeyPassword, File certificateFile,
            File intermediateCertificateFile) {
        this.privateKeyFile = privateKeyFile;
        this.privateKeyPassword = privateKeyPassword;
        this.certificateFile = certificateFile;
        this.intermediateCertificateFile = intermediateCertificateFile;
    }
}
