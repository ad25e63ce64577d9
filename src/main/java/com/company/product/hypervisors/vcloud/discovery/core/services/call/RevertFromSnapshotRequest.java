package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Cloud Director VM to revert to one of its snapshots on its backing vCenter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertFromSnapshotRequest {
    private VirtualCenterHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;

}
