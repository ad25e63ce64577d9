package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of a step of a credentials reset: the result (OK_EMAIL, OK_LOCAL, OK, FAIL_...), why it failed,
 * whether the reset through the local file is possible, and on completion the login whose password was reset.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CredentialsResetResultDto {

    private String result;
    private boolean success;
    private String reason;
    private boolean canDoLocal;
    private String login;
}
