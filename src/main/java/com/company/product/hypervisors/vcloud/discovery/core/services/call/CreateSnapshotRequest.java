package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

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
    private VcloudHypervisorHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;
}
