package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the program still runs on its default credentials (first run: the only user has no password yet), and
 * that user's login.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DefaultCredentialsDto {

    private boolean possible;
    private String defaultLogin;
}
