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
    /** WAIT: how long the action waits, in timeToWaitType units */
    private Integer timeToWait;
    /** WAIT: the unit of timeToWait (SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE: MINUTE, HOUR); minutes when not given */
    private String timeToWaitType;
    /** SEND_EMAIL: recipients and copy recipients (addresses separated by spaces, commas or semicolons), subject and text */
    private String toEmails;
    private String ccEmails;
    private String subject;
    private String messageBody;
    /**
     * CHECK_CONDITION, by the names of SiteRecoveryCheckConditionActionDetails' enums: what is
     * checked (a resource found by name or id, or a reachable address) and what follows when the
     * condition holds or not (another action is named by its uuid).
     */
    private String conditionType;
    private String resourceType;
    private String identificationMethod;
    private String identificationMethodOption;
    private String searchString;
    private String ipHostname;
    private String actionIfTrueType;
    private String actionIfTrueTargetActionUuid;
    private String actionIfFalseType;
    private String actionIfFalseTargetActionUuid;
    /** RUN_SCRIPT: where the script runs (SiteRecoveryRunScriptActionDetails.TARGET_TYPE name; this server when not given) and its command line */
    private String scriptTargetType;
    private String scriptPath;
    /** RUN_SCRIPT on a remote Linux server: its address, SSH port (22 when not given) and account */
    private String scriptTargetIpHostname;
    private Integer scriptSshPort;
    private String scriptUsername;
    private String scriptPassword;
    /** RUN_SCRIPT on a Windows server or in a VM's guest (the VM is the action's source): the vid of the credential it runs with */
    private String scriptCredentialVid;
}
