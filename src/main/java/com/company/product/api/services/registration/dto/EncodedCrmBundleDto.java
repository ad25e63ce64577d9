package com.company.product.api.services.registration.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An encrypted CRM bundle for the browser to send, and the key (Base64) it is encrypted with.
 */
@Data
@Accessors(chain = true)
public class EncodedCrmBundleDto {

    private byte[] bundleFileContents;
    private String key;
}
