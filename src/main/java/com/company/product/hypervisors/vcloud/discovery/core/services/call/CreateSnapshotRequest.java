package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot to take of a Cloud Director VM on its backing vCenter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateSnapshotRequest {
    private VirtualCenterHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;
}
