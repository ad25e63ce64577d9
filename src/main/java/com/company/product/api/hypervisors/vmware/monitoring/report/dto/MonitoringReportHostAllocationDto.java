package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One ESXi host row of the allocation report: what the host has and what its VMs are given.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Accessors(chain = true)
public class MonitoringReportHostAllocationDto {
    private String vid;
    private String name;
    private String clusterName;
    private int vmCount;
    private int cpuCores;
    private int allocatedVcpus;
    private Long memoryMb;
    private Long allocatedMemoryMb;
    private Double averageCpuUsage;
    private Double averageMemoryUsage;
}
