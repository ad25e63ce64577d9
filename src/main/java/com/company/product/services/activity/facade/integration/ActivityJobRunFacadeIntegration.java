/*
 * Adapts job-run activities to the activity facade contract. Each public method takes an activity
 * id, delegates to the job-run service, and wraps any Throwable in ActivityServiceException, so
 * callers see one checked type. getCommonInfo walks from the job run to its JobExecution and Job
 * through the resolver, then builds a detail DTO. Its content string comes from getContent, which
 * pluralizes an item count that it either reads from the run or counts from storage. start and
 * stop must pass the security check and the ad-hoc run licensing annotation before they delegate.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation handles operations against {@link ActivityJobRun} activityRuns.
 */
@Component
public class ActivityJobRunFacadeIntegration implements ActivityFacadeIntegration {

    /**
     * Loads the JobExecution by id in getCommonInfo, and in getContent supplies the JobObject
     * count when the run has no item count.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityJobRunService activityJobRunService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private ActivityService activityService;
    /**
     * Used only for SITE_RECOVERY jobs whose run carries no item count.
     */
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("@JobSecurityCheckService.canViewActivityJob(authentication, #activityId)")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivityJobRun ajr = activityJobRunService.getByActivityId(activityId);
            Activity activity = ajr.getActivity();
            // The run holds only the execution id, so the execution and its Job are loaded here
            // inside the read-only transaction. If either lookup yields null, the next call throws
            // and the catch below wraps the error.
            JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
            Job job = jobExecution.getJob();

            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            // Uses the count already recorded on the run; getContent computes one when it is null.
            String content = getContent(job, ajr.getItemCount());

            // Source and target stay null for job runs. Instead, targetId carries the execution id
            // as a string and sourceId carries the job id, so both records can be reached from the
            // DTO.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setTargetId(jobExecution.getId().toString())
                    .setSourceId(job.getId());
        } catch (Throwable t) {
            // Because this catches Throwable, runtime exceptions and Errors also leave only as
            // ActivityServiceException.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunActivityJob(authentication, #activityId)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // Runs only after the permission check on this id and the ad-hoc run licensing gate.
            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunListActivityJob(authentication, #idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // One reason key is built once and shared by every stop, and all stops are recorded as
            // MANUAL.
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            for (Long id : idList) {
                // Ids are stopped in array order, and the first failure ends the loop: earlier ids
                // stay stopped and later ones are untouched. An empty call stops nothing.
                activityJobRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * SITE_RECOVERY jobs get a localized action phrase, and every other type gets the count
     * followed by a pluralized noun. In both cases a null itemCount is first replaced by a count
     * taken from storage.
     */
    private String getContent(Job job, Integer itemCount) {
        String content;
        switch (job.getType()) {
            case SITE_RECOVERY:
                if (null == itemCount) {
                    try {
                        // If this lookup throws, the count falls back to 0 rather than failing
                        // getCommonInfo.
                        List<SiteRecoveryAction> allSiteRecoveryActions = siteRecoveryActionService.getByJob(job);
                        itemCount = allSiteRecoveryActions.size();
                    } catch (SiteRecoveryActionServiceException e) {
                        itemCount = 0;
                    }
                }
                // The count feeds both the message lookup and the plural choice; for example, 3
                // actions gives pluralFormat(Lang.get(key, 3) + "{0}", 3), with no number
                // prepended.
                content = RenderingUtils.pluralFormat(Lang.get("activity.site.recovery.action", itemCount) + "{0}", itemCount);
                break;
            default:
                itemCount = (itemCount == null) ? gr.getInstanceCount(JobObject.class, null, "job", job) : itemCount;
                // The descriptor is fetched for any non-recovery type, even BACKUP_COPY, which
                // then uses its own key instead.
                JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, job.getHvType());
                // With itemCount 5, a BACKUP_COPY job yields "5 " followed by the pluralized
                // backup-copy text for 5. Other types use the descriptor's source-object noun in
                // the same way.
                content = itemCount + " " + (Job.TYPE.BACKUP_COPY.equals(job.getType())
                        ? RenderingUtils.pluralFormat(Lang.get("activity.backup.copy.content") + "{0}", itemCount)
                        : RenderingUtils.pluralFormat(Lang.getString(descriptor.getSourceObject(true)) + "{0}", itemCount));
        }
        return content;
    }

}
