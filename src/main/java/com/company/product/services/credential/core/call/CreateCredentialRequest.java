/*
 * Carries the fields needed to create a credential of a given type. Lombok generates getters and
 * setters that return this, so a request can be filled in one chained expression.
 */
package com.company.product.services.credential.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateCredentialRequest {
    private CommonConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    private String privateKeyFileName;
    private String keyPassword;
    private String description;
    private String tenantUuid;
}
