/*
 * Adapts the recovery activity service to the generic activity integration contract used by the
 * activity core. Spring injects the recovery service, and each of the seven overridden calls
 * forwards its arguments unchanged and returns the delegate's result. Any Throwable from the
 * delegate is caught and rethrown as an ActivityServiceException with the original as its cause.
 * This includes runtime exceptions and Errors, so callers see one checked exception type.
 */
package com.company.product.services.activity.core.integration.recovery;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityRecoveryServiceIntegration implements ActivityServiceIntegration {
    /**
     * This is field injection, so the field stays null if the bean is built outside Spring. Every
     * call would then fail with a NullPointerException, which the catch blocks wrap in
     * ActivityServiceException.
     */
    @Autowired
    private ActivityRecoveryService activityRecoveryService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            activityRecoveryService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The specific part must be an ActivityRecovery. Any other ActivitySpecific subtype
            // throws ClassCastException on this line, and the catch below wraps that too.
            return activityRecoveryService.createNew(activity, (ActivityRecovery) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activityRecoveryService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // The delegate method has a different name from the interface method; its result is
            // returned as the specific info DTO.
            return activityRecoveryService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityRecoveryService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
