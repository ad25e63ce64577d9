package com.company.product.services.activity.core.integration.iofilter;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Activity service integration for SETUP_RTR_SERVICE activities (setting up the real-time replication
 * service on clusters), kept by ActivitySetupRtrServiceService.
 */
@Service
public class ActivitySetupRtrServiceServiceIntegration implements ActivityServiceIntegration {

    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;

    /**
     * Each method only delegates to ActivitySetupRtrServiceService. Any Throwable, including errors and
     * unchecked exceptions, is wrapped so that callers only ever see ActivityServiceException.
     */
    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activitySetupRtrServiceService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            activitySetupRtrServiceService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activitySetupRtrServiceService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects the ActivitySetupRtrService type for this integration. Any other
            // ActivitySpecific raises ClassCastException, which is wrapped like every other
            // failure.
            return activitySetupRtrServiceService.createNew(activity, (ActivitySetupRtrService) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activitySetupRtrServiceService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activitySetupRtrServiceService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // The service removes an activity without its setup record, or marks a RUNNING one
            // failed.
            activitySetupRtrServiceService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
