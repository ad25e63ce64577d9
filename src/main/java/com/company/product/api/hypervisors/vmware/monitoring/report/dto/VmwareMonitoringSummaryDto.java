package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How many VMware items are monitored: vCenters, datacenters, clusters and hosts on top of the
 * VM and datastore counts.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@Accessors(chain = true)
public class VmwareMonitoringSummaryDto extends MonitoringSummaryDto {
    private int countVCenter;
    private int countDatacenter;
    private int countCluster;
    private int countHost;
}
