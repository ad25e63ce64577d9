/*
 * Mutable request with chainable setters that holds what is needed to create a discovery item:
 * name, type, target host and SSH port, database SID, and separate OS and database credential
 * pairs.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateOracleRmanDiscoveryItemRequest {
    private String name;
    private OracleRmanDiscoveryItem.TYPE type;
    private String host;
    private String databaseSid;
    private String osUsername;
    private String osPassword;
    private String dbUsername;
    private String dbPassword;
    /**
     * A boxed Integer, so the port can be null when the caller does not set it.
     */
    private Integer sshPort;
}
