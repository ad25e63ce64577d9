package com.company.product.services.registration.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An encrypted CRM bundle and its key (Base64).
 */
@Data
@Accessors(chain = true)
public class CreateEncodedCrmBundleResponse {

    private byte[] bundleFileContents;
    private String key;
}
