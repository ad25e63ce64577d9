package com.company.product.hypervisors.vcloud.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether the Cloud Director answered with the given login, its API version, and the error when
 * it did not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ValidateVcloudConnectionResponse {
    private boolean valid;
    private String apiVersion;
    private String errorMessage;
}
