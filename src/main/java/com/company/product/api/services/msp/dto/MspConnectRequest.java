package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where and as whom a standalone installation connects to an MSP console: the console's address
 * and port, the MSP user, and the tenant this installation is at the console (tenant and
 * standalone uuids, unknown on a first connection).
 */
@Data
@Accessors(chain = true)
@ToString(exclude = "password")
public class MspConnectRequest {

    private String host;
    private int port;
    private String username;
    private String password;
    private String tenantUuid;
    private String stUuid;
    private String clientDeploymentUuid;
}
