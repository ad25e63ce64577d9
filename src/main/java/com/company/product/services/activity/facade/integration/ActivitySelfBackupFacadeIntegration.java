/*
 * Adapts self-backup activities to the activity facade contract by finding the ActivitySelfBackup
 * record for an activity id and delegating to its service. getCommonInfo reads the detail fields
 * from the linked Activity, and takes the specific type and uuid from ActivityService. start and
 * stop forward to the self-backup service. Viewing needs the view permission, while starting and
 * stopping need the manage permission. Every failure inside a method is rethrown as
 * ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation handles operations against {@link ActivitySelfBackup} activities.
 */
@Component
public class ActivitySelfBackupFacadeIntegration implements ActivityFacadeIntegration {

    /**
     * Finds the self-backup record by activity id and carries out start and stop.
     */
    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;
    @Autowired
    private ActivityService activityService;

    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_SELF_BACKUP")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivitySelfBackup asb = activitySelfBackupService.getByActivityId(activityId);
            Activity activity = asb.getActivity();
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);

            // Content, source and target are left null, and unlike the job-run facade no source or
            // target ids are set.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(null)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid());
        } catch (Throwable t) {
            // Also covers the NullPointerException raised when the record lookup returns null, so
            // callers handle one checked exception.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // Reached only once the manage permission check passes.
            activitySelfBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // Every id shares one generic reason key and the MANUAL stop reason.
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            for (Long id : idList) {
                // The loop halts at the first id that fails, leaving earlier ids stopped and the
                // rest untouched; an empty call does nothing.
                activitySelfBackupService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }



}
