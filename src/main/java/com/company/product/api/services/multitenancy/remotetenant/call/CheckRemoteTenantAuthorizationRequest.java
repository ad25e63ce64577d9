package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A standalone installation asks its MSP server whether it may connect as a tenant user: the credentials, the
 * tenant and installation it claims to be, its version and its deployment.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationRequest {

    private String username;
    private String password;
    private String stUuid;
    private String tenantUuid;
    private String productVersion;
    private String clientDeploymentUuid;
}
