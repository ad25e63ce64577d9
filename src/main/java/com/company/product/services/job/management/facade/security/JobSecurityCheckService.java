package com.company.product.services.job.management.facade.security;

import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Permission checks on jobs, used by @PreAuthorize expressions ("@JobSecurityCheckService...")
 * and by the job editor page. A role grants a job kind (BACKUP, REPLICATION, RECOVERY...) as a
 * whole with PERMISSION_JOB_&lt;KIND&gt;__FULL_ACCESS, or one action of it with
 * PERMISSION_JOB_&lt;KIND&gt;_&lt;ACTION&gt;__FULL_ACCESS (CREATE, EDIT, VIEW, RUN_STOP).
 */
@Service("JobSecurityCheckService")
public class JobSecurityCheckService {

    private static final String PREFIX = "PERMISSION_JOB_";
    private static final String FULL_ACCESS = "__FULL_ACCESS";
    private static final String VIEW_ONLY = "__VIEW_ONLY";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityJobRunService activityJobRunService;

    /**
     * Whether the signed-in user may create jobs of the type (a Job.TYPE name).
     */
    public static boolean canCreateJob(String jobType) {
        return hasJobPermission(SecurityContextHolder.getContext().getAuthentication(), jobType, "CREATE", false);
    }

    /**
     * Whether the signed-in user may edit jobs of the type (a Job.TYPE name).
     */
    public static boolean canEditJob(String jobType) {
        return hasJobPermission(SecurityContextHolder.getContext().getAuthentication(), jobType, "EDIT", false);
    }

    /**
     * Whether the signed-in user may run and stop jobs of the type (a Job.TYPE name).
     */
    public static boolean canRunJob(String jobType) {
        return hasJobPermission(SecurityContextHolder.getContext().getAuthentication(), jobType, "RUN_STOP", false);
    }

    /**
     * Whether the signed-in user may see jobs of the type (a Job.TYPE name).
     */
    public static boolean canViewJob(String jobType) {
        return hasJobPermission(SecurityContextHolder.getContext().getAuthentication(), jobType, "VIEW", true);
    }

    @Transactional(readOnly = true)
    public boolean canViewActivityJob(Authentication authentication, Long activityId) {
        Job job = getJobOfActivity(activityId);
        return job != null && hasJobPermission(authentication, job.getType().name(), "VIEW", true);
    }

    @Transactional(readOnly = true)
    public boolean canRunActivityJob(Authentication authentication, Long activityId) {
        Job job = getJobOfActivity(activityId);
        return job != null && hasJobPermission(authentication, job.getType().name(), "RUN_STOP", false);
    }

    @Transactional(readOnly = true)
    public boolean canRunListActivityJob(Authentication authentication, Long[] idList) {
        if (idList == null) {
            return false;
        }
        for (Long activityId : idList) {
            if (!canRunActivityJob(authentication, activityId)) {
                return false;
            }
        }
        return true;
    }

    private Job getJobOfActivity(Long activityId) {
        try {
            ActivityJobRun activityJobRun = activityJobRunService.getByActivityId(activityId);
            if (activityJobRun == null) {
                return null;
            }
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            return jobExecution == null ? null : jobExecution.getJob();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The kind of a job type as the permissions name it: every recovery type is RECOVERY.
     */
    static String toPermissionKind(String jobType) {
        if (jobType == null) {
            return null;
        }
        if (jobType.startsWith("RECOVERY") || "FLASH_BOOT".equals(jobType) || "FILE_LEVEL".equals(jobType)) {
            return "RECOVERY";
        }
        if ("REAL_TIME_REPLICA_FAILOVER".equals(jobType)) {
            return "REAL_TIME_REPLICATION";
        }
        // the roles know four job kinds (backup, backup copy, recovery, real-time replication): replicas are made
        // like backups, and switching to or back from them (alone or in a site recovery) is a recovery
        if ("REPLICATION".equals(jobType)) {
            return "BACKUP";
        }
        if ("REPLICA_FAILOVER".equals(jobType) || "REPLICA_FAILBACK".equals(jobType) || "SITE_RECOVERY".equals(jobType)) {
            return "RECOVERY";
        }
        return jobType;
    }

    private static boolean hasJobPermission(Authentication authentication, String jobType, String action, boolean viewOnlyEnough) {
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }
        String kind = toPermissionKind(jobType);
        if (kind == null) {
            return false;
        }
        String base = PREFIX + kind;
        return auth.hasPermission(base + FULL_ACCESS)
                || auth.hasPermission(base + "_" + action + FULL_ACCESS)
                || (viewOnlyEnough && auth.hasPermission(base + VIEW_ONLY));
    }
}
