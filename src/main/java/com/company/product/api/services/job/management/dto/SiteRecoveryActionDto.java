package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An action of a site recovery job as the console shows and edits it. The enums carry the names
 * of the model's enums, so the two convert by name.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SiteRecoveryActionDto {

    public enum TYPE {
        VMWARE_FAILOVER,
        HYPERV_FAILOVER,
        AWS_FAILOVER,
        VMWARE_FAILBACK,
        HYPERV_FAILBACK,
        AWS_FAILBACK,
        VMWARE_START_VM,
        HYPERV_START_VM,
        AWS_START_INSTANCE,
        VMWARE_STOP_VM,
        HYPERV_STOP_VM,
        AWS_STOP_INSTANCE,
        RUN_JOB,
        STOP_JOB,
        RUN_SCRIPT,
        ATTACH_REPOSITORY,
        DETACH_REPOSITORY,
        SEND_EMAIL,
        WAIT,
        CHECK_CONDITION,
        VMWARE_REAL_TIME_FAILOVER
    }

    public enum ACTION_MODE {
        TESTING_AND_PRODUCTION,
        TESTING,
        PRODUCTION
    }

    public enum WAITING_BEHAVIOR {
        WAIT_FOR_COMPLETION,
        START_IMMEDIATELY
    }

    public enum ERROR_HANDLING_MODE {
        STOP,
        CONTINUE
    }

    private Long id;
    private String uuid;
    private TYPE type;
    private Integer position;
    private Boolean enabled;
    private ACTION_MODE actionMode;
    private WAITING_BEHAVIOR waitingBehavior;
    private ERROR_HANDLING_MODE errorHandlingMode;
    /** vids of the action's source objects (VMs, jobs, repositories...) */
    private String[] sources;
    /** vids of the action's targets, in the order the action type expects them */
    private String[] targets;
    /** the policy that selects the sources, or null */
    private PolicyRuleGroupDto policyRuleGroup;
}
