/*
 * Serves both as a dashboard row and as the editor's form. The allocation fields are primitive
 * ints that read 0 when unset. The NAS sizes are boxed Longs and may be null. The users,
 * transporters, repositories and inventory fields are null unless the caller fills them.
 */
package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A tenant as the tenant dashboard and editor show and edit it. On creation, the users to create and the
 * transporters, repositories and inventory to assign may come along.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantDto {

    private Long id;
    private String uuid;
    private String name;
    private String email;
    private String phone;
    private String website;
    private String address;
    private boolean showName;
    private boolean remoteTenant;

    /**
     * State, status, change status and alarm state are free strings here; no enum limits their
     * values.
     */
    private boolean enabled;
    private String state;
    private String status;
    private String changeStatus;
    /**
     * Boxed, so a missing progress value reads as null rather than 0.
     */
    private Integer progress;
    private String alarmState;

    private int allocated;
    private int allocatedProtectedVms;
    private int allocatedForRtr;
    private int allocatedProtectedVmsForRtr;
    private int allocatedForMonitoring;
    private int allocatedEc2Instances;
    private int allocatedPhysicalServers;
    private int allocatedPhysicalWorkstations;
    private int allocatedOffice365Users;
    private int allocatedOracleDatabases;
    /**
     * The plain allocation and the subscription allocation are kept as two independent values.
     */
    private Long allocatedNasSize;
    private Long allocatedNasSizeSubscription;

    /**
     * Each list is null unless set, so a reader has to check for null before iterating.
     */
    private List<LabelDto> labels;
    private List<UserDto> users;
    private List<TransporterHostDto> transporters;
    private List<BackupRepositoryDto> repositories;
    private TenantInventoryDto inventory;
}
