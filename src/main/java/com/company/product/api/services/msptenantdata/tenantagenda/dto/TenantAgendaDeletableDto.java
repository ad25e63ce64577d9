package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An agenda entry of a tenant that still exists, so the MSP console keeps it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantAgendaDeletableDto {

    private String vid;
    private Long jobSchId;
    private String type;
    private String repoMaintenanceType;
    private Long idItemExecution;
}
