package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.core.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A job as the job editor saves and loads it. Job type and hypervisor type carry the names of the
 * model's enums; sources and targets are inventory vids.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobDto {

    private Long id;
    private String uuid;
    private String name;
    private String description;
    /** name of the job type (Job.TYPE) */
    private String type;
    /** name of the hypervisor type (CommonConstants.HvType) */
    private String hvType;
    private Long groupId;
    private boolean enabled = true;
    private boolean licensed = true;
    /** vids of the sources as chosen: containers and the objects listed on their own, in job order */
    private String[] sources;
    /** read only: vids of every object the job processes (listed ones and those found in its containers) */
    private String[] objects;
    /** where the objects go: a repository for backups, a datastore/storage for replicas */
    private String targetStorageVid;
    /** host, cluster or resource pool the replicas or recovered VMs are placed on */
    private String targetLuVid;
    /** folder of the replicas or recovered VMs */
    private String targetVmFolderVid;
    /** resource pool the recovered or booted VMs are put in (Proxmox VE) */
    private String targetPoolVid;
    /** the job's schedules, in priority order */
    private List<ScheduleDto> schedules;
    /** the policy that selects the sources, or null */
    private PolicyRuleGroupDto policyRuleGroup;
    private List<SiteRecoveryActionDto> actions;
    /** the job's priority (lower runs first), or null to keep it */
    private Integer jobPriority;
    /** whether the job's schedules keep the points of their runs as they say (ScheduleDto), or null to keep it */
    private Boolean scheduleRetention;
    /** the journal point (of the listed ones) a real-time failover recovers its replica to, or null to keep it */
    private RealtimeRecoveryPointDto selectedRealtimeRecoveryPoint;
    /** the scan server a recovery scans its recovery points on for malware (0 is the default one), or null for no scan */
    private Long scanServerId;
    /** name of the scan type (JobOptions.SCAN_TYPE) */
    private String scanType;
    /** name of what malware found does to the recovery (JobOptions.SCAN_MALWARE_DETECTION) */
    private String scanMalwareDetection;
    /**
     * the job's settings keyed by the names of the model's options (JobOptions) but those this DTO
     * carries itself; a transporter or pool by its id; an edit changes the given ones only
     */
    private Map<String, Object> options;
    /**
     * per object (and child object) by its source vid: its settings keyed by the names of the
     * model's job object (credentials and other items by their vid), its disk and NIC mappings
     * under componentMappings; an edit changes the given ones only
     */
    private Map<String, Map<String, Object>> objectOptions;
}
