/*
 * Connects bare-metal recovery activities to the activity facade. getCommonInfo loads the
 * ActivityBmr record by activity id and maps it, with its Activity, into an ActivityDetailDto,
 * while start and stop forward ids to ActivityBmrService. Unlike the repository maintenance and
 * migration integrations, this one fills the DTO's type from the activity's own type and uses the
 * operation UUID as specificUuid. restart keeps the interface default, which throws
 * FeatureNotSupportedException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation handles operations against {@link ActivityBmr} activities (bare-metal recovery
 * operations such as getting the recovery ISO).
 */
@Component
public class ActivityBmrFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    private ActivityBmrService activityBmrService;
    @Autowired
    private ActivityService activityService;

    /**
     * Read-only transaction around reading the BMR record and its Activity.
     */
    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        // Any Throwable from here on is wrapped in ActivityServiceException.
        try {
            ActivityBmr bmr = activityBmrService.getByActivityId(activityId);
            Activity activity = bmr.getActivity();
            // The activity type is converted to ApiConstants.ACTIVITY_TYPE, and specificUuid comes
            // from getOperationUuid rather than a record UUID; content, source and target stay
            // null.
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
                    .setSpecificType(Activity.TYPE.BMR.name())
                    .setSpecificUuid(bmr.getOperationUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        // Nothing to prepare for a rerun, so null.
        return null;
    }

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        activityBmrService.start(activityId);
    }

    @Override
    public void stop(Long... idList) throws ActivityServiceException {
        // The same generic reason key is used for every id.
        I18nKey reason = Lang.toKey("activity.stop.generic.reason");
        // Each id is stopped in order as MANUAL; an empty array does nothing, and the first
        // failing stop aborts the rest.
        for (Long id : idList) {
            activityBmrService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
        }
    }
}
