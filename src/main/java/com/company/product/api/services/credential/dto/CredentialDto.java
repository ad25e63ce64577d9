package com.company.product.api.services.credential.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A credential as the console sends it: a stored one (by id; the password "$FAKE_PASSWORD$" stands for the stored
 * password) or one given in place.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CredentialDto {

    private Long id;
    private String name;
    private ApiConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String description;
}
