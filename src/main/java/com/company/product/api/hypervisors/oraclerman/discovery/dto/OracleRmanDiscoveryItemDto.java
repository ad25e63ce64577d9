package com.company.product.api.hypervisors.oraclerman.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Oracle database (discovery item) as the console shows it. The database password is never
 * sent: "$FAKE_PASSWORD$" stands for a stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class OracleRmanDiscoveryItemDto extends DiscoveryItemDto {

    /** Operating system of the database host. */
    public enum TYPE {
        WINDOWS,
        LINUX
    }

    private String host;
    private TYPE type;
    private String databaseSid;
    private String databaseName;
    private String osUsername;
    private String dbUsername;
    private String dbPassword;
    private Integer sshPort;
    /** Database size in KB. */
    private Long databaseSize;
    private String databaseVersion;
}
