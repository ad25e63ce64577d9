package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Built by LoginHandler from the incoming message through a Gson round trip.
 */
@Getter
@AllArgsConstructor
public class LoginRequest {
    /**
     * UUId of the remote tenant
     */
    private String uuid;
    /**
     * UUid of the tenant to which the remote tenant pretends to belong to (=its master)
     */
    private String stUuid;
    private CLIENT_TYPE clientType;
    private String username;
    private String password;
    private String productVersion;

    public enum CLIENT_TYPE {
        SINGLE_TENANT_DIRECTOR,
        PROXY
    }
}
