package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The answer to a remote tenant's sign-in over the socket; the results match those of
 * {@link com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse.RESULT} by name.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LoginResponse {

    public enum RESULT {
        OK,
        AUTHENTICATION_FAILED,
        TENANT_DELETED,
        TENANT_DISABLED,
        INCOMPATIBLE,
        BLOCKED_WAIT,
        OTHERS
    }

    private RESULT result;
}
