/*
 * Adapts the generic activity-integration contract to self backup activities by forwarding each
 * lifecycle call (start, stop, remove, create, progress, specific info, crash cleanup) to the
 * injected ActivitySelfBackupService. Every method wraps its delegate call in a catch of Throwable
 * and rethrows it as ActivityServiceException, so callers see one checked exception type whatever
 * the service throws. No state is kept beyond the injected service.
 */
package com.company.product.services.activity.core.integration.selfbackup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Activity service integration for self backup activities.
 */
@Service
public class ActivitySelfBackupServiceIntegration implements ActivityServiceIntegration {

    /**
     * Filled in by Spring field injection, so it stays null on an instance built with new rather
     * than taken from the container.
     */
    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activitySelfBackupService.start(activityId);
        } catch (Throwable t) {
            // Catching Throwable also wraps Errors and unchecked exceptions, not only the
            // service's own checked exception.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            activitySelfBackupService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activitySelfBackupService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // A specificActivity that is not an ActivitySelfBackup fails this cast with
            // ClassCastException, which the catch turns into ActivityServiceException; the id
            // returned is read from the saved self backup entity.
            return activitySelfBackupService.createNew(activity, (ActivitySelfBackup) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The service reads progress from a copy of the global self backup state rather than
            // from the given activity, and returns 0 when that state has no progress listener.
            return activitySelfBackupService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activitySelfBackupService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // The service removes the activity when no self backup row is linked to it; for a
            // RUNNING activity it sets COMPLETED if the backup state is SUCCEEDED and FAILED
            // otherwise.
            activitySelfBackupService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
