package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults( level = AccessLevel.PRIVATE)
@Data
@Accessors( chain = true)
public class CreateVirtualMachineForMasterRequest {
    /** Id of virtual machine */
    Long vmLocalId;

    /** Target hypervisor type */
    CommonConstants.HvType hvType;

    /** UUID of tenant */
    String tenantUuid;

    /** Is this VM a replica */
    boolean isReplica;

    /** Is the VM a realtime replica VM */
    boolean isRealtimeReplica;

    /**
     * Writing this constructor stops Lombok adding one, so no no-arg constructor exists; both
     * replica flags start false and are set through setReplica and setRealtimeReplica.
     */
    public CreateVirtualMachineForMasterRequest(CommonConstants.HvType hvType, Long vmLocalId, String tenantUuid) {
        this.hvType = hvType;
        this.vmLocalId = vmLocalId;
        this.tenantUuid = tenantUuid;
    }
}
