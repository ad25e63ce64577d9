/*
 * Adapts tape activities to the activity facade contract, delegating to the tape service by
 * activity id. getCommonInfo builds the detail DTO from the ActivityTape and its Activity. It
 * fills the specific type with the TAPE constant and the specific uuid with the tape's operation
 * uuid rather than asking ActivityService, and it adds the tape run type. start, stop and the
 * extra remove method forward to the same service, and each wraps any failure in
 * ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.integration.tape.service.ActivityTapeService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation handles operations against {@link ActivityTape} activities.
 */
@Component
public class ActivityTapeFacadeIntegration implements ActivityFacadeIntegration {

    @Autowired
    GenericResolver gr;

    /**
     * Handles lookup, start, stop and removal of tape activities for this facade.
     */
    @Autowired
    private ActivityTapeService activityTapeRunService;
    @Autowired
    private ActivityService activityService;

    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivityTape atr = activityTapeRunService.getByActivityId(activityId);
            Activity activity = atr.getActivity();
            // The specific run type is copied from the tape record, while content, source and
            // target stay null.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(null)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setSpecificActivityRunType(atr.getRunType())
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setSpecificType(Activity.TYPE.TAPE.name())
                    .setSpecificUuid(atr.getOperationUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime());
        } catch (Throwable t) {
            // Any Throwable leaves as ActivityServiceException, including the NullPointerException
            // raised when the tape lookup returns null.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            // Delegates straight to the tape service with no annotation-based permission or
            // licensing check on this method.
            activityTapeRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // One reason key and the MANUAL reason serve every id. The first id that fails ends
            // the loop, and earlier ids stay stopped.
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            for (Long id : idList) {
                activityTapeRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Not one of the overridden facade methods: it forwards removal of the given id to the tape
     * service and wraps failures like the others.
     */
    public void remove(Long id) throws ActivityServiceException {
        try {
            activityTapeRunService.remove(id);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
