package com.company.product.services.multitenancy.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A remote (standalone) installation signs in to this MSP server as one of its tenant users.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckUserAuthenticationRequest {

    /** the remote installation's own UUID */
    private String stUuid;
    /** the tenant the connection claims to be */
    private String tenantUuid;
    private String username;
    private String password;
    private String sourceHost;
    /** the deployment the remote installation belongs to, when it sends one */
    private String clientDeploymentUuid;
}
