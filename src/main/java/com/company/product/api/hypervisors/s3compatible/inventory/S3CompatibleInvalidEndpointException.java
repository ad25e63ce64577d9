package com.company.product.api.hypervisors.s3compatible.inventory;

/**
 * The endpoint of an S3-compatible account is not an http(s) URL with a host, or names no region.
 */
public class S3CompatibleInvalidEndpointException extends Exception {

    private static final long serialVersionUID = 1L;

    public S3CompatibleInvalidEndpointException() {
        super();
    }
}
