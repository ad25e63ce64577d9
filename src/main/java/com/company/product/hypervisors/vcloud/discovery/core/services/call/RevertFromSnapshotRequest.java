package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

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
    private VcloudHypervisorHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;

}
