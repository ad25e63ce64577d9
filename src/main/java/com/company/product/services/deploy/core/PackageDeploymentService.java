/*
 * Declares the four operations callers run against a remote host: detect whether the transporter
 * is installed, install or update it, remove its certificate file, and find or write its
 * id-and-key file. Each takes a request object and returns a response, or fails with
 * PackageDeploymentServiceException. The nested enums describe the host and the install target
 * carried in those requests.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;

/**
 * Installs packages (transporters) on remote hosts and manages what the installed transporter keeps on the host
 * (its certificate and key).
 */
public interface PackageDeploymentService {

    /**
     * How the host is reached.
     */
    enum ENDPOINT_TYPE {
        SSH,
        SMB
    }

    /**
     * The host's operating system; EndpointInfo defaults it to LINUX, and WINDOWS is refused by
     * the SSH implementation.
     */
    enum OS {
        LINUX,
        WINDOWS
    }

    /**
     * What is installed.
     */
    enum TARGET {
        TRANSPORTER,
        AWS_TRANSPORTER,
        PHYSICAL_TRANSPORTER
    }

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;
}
