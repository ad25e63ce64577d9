package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Keep track of deleted agendas in the source tenant and delete them from the target tenant, while
 * not deleting any undeleted agendas
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class TenantAgendaDeletableInfo {
    /**
     * An instance is built either through this constructor or through the no-arg constructor with
     * chained setters, as the remote converter does.
     */
    private String vid;
    private Long jobSchId;
    private TenantAgenda.TYPE type;
    private TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType;

    private Long idItemExecution;

    /**
     * The subType parameter is stored in repoMaintenanceType.
     */
    public TenantAgendaDeletableInfo(String vid, Long jobSchId, TenantAgenda.TYPE type, TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE subType, Long idItemExecution) {
        this.vid = vid;
        this.jobSchId = jobSchId;
        this.type = type;
        this.repoMaintenanceType = subType;
        this.idItemExecution = idItemExecution;
    }
}
