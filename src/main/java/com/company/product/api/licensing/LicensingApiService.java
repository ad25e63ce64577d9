package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Reads signed licence files and stores licences.
 */
public interface LicensingApiService {

    /**
     * Reads a licence file and verifies its signature with the public key read from keyStream.
     * A licence whose signature does not verify is refused with LicensingApiServiceException.
     */
    ProductLicense readLicense(byte[] licenseRaw, InputStream keyStream) throws LicensingApiServiceException;

    /**
     * Serializes a licence for storage. With sealed, a digest of the content is stored with it
     * and deserialize refuses a stored licence whose content no longer matches it.
     */
    byte[] serialize(ProductLicense license, boolean sealed) throws LicensingApiServiceException;

    ProductLicense deserialize(byte[] data, boolean sealed) throws LicensingApiServiceException;

    /**
     * Reads an X.509-encoded RSA public key.
     */
    PublicKey readPublicKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException;
}
