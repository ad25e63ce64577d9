package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of a sign-in step: the result (OK, FAIL_OTHER, FAIL_BLOCKED_WAIT, ...), why it failed, and on success
 * the user and whether the two-factor step is still to come.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoginResultDto {

    private String result;
    private boolean success;
    private String reason;
    private boolean firstLogin;
    private boolean configured;
    /** the second sign-in step (two-factor code) is awaited */
    private boolean twoFaPending;
    /** the entry page of the user's tenant */
    private String entryPoint;
    private LoggedUserDto user;
}
