package com.company.product.api.hypervisors.oraclerman.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new Oracle database: its host (and SSH port for Linux), SID, and the OS and database
 * accounts RMAN runs with.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateOracleRmanDiscoveryItemRequestDto {
    private String name;
    private OracleRmanDiscoveryItemDto.TYPE type;
    private String host;
    private Integer sshPort;
    private String databaseSid;
    private String osUsername;
    private String osPassword;
    private String dbUsername;
    private String dbPassword;
}
