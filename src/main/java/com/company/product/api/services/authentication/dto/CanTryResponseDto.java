package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the sign-in page learns about the caller's lockout: whether it may try to sign in (and the second step),
 * its failed attempts and the seconds it still has to wait; {@code isLogin} says some user is signed in.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CanTryResponseDto {

    private Boolean isLogin;
    private Boolean isPossible;
    private Integer failedAttempts;
    private Integer waitTimeLeft;
    private Boolean isPossible2fa;
    private Integer failedAttempts2fa;
    private Integer waitTimeLeft2fa;
}
