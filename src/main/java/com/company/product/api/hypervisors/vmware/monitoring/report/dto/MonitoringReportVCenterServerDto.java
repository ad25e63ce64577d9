package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One vCenter row of the monitoring report: its inventory and average resource usage over the
 * report period.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Accessors(chain = true)
public class MonitoringReportVCenterServerDto {
    private String vid;
    private String name;
    private String version;
    private int hostCount;
    private int vmCount;
    private int datastoreCount;
    private Double averageCpuUsage;
    private Double averageMemoryUsage;
    private Long datastoreCapacity;
    private Long datastoreFreeSpace;
}
