/*
 * Adapts the backup-object-verification service to the generic ActivityServiceIntegration contract
 * as a Spring bean. Each method forwards its arguments unchanged to the injected service and
 * returns its result, so the adapter holds no state of its own. Any Throwable from the delegate,
 * including Errors and unchecked exceptions, is wrapped in an ActivityServiceException, giving
 * callers a single checked failure type.
 */
package com.company.product.services.activity.core.integration.backup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.backup.model.ActivityBackupObjectVerification;
import com.company.product.services.activity.core.integration.backup.service.ActivityBackupObjectVerificationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityBackupObjectVerificationServiceIntegration implements ActivityServiceIntegration {

    /**
     * Field-injected by Spring; if the class is instantiated outside the container this stays
     * null, and every call becomes a wrapped NullPointerException.
     */
    @Autowired
    private ActivityBackupObjectVerificationService activityBackupObjectVerificationService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.start(activityId);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON stopReason, I18nKey reason) throws ActivityServiceException {
        try {
        // The stop reason and message key pass through untouched; this adapter does not validate
        // them.
        activityBackupObjectVerificationService.stop(activityId, stopReason, reason);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.remove(activityId);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity parentActivity, ActivitySpecific activity) throws ActivityServiceException {
        try {
            // The cast requires the ActivitySpecific to be an ActivityBackupObjectVerification;
            // any other implementation raises ClassCastException here, which the catch wraps like
            // any delegate failure.
            return activityBackupObjectVerificationService.createNew(parentActivity, (ActivityBackupObjectVerification) activity);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activityBackupObjectVerificationService.getProgress(activity);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // The interface's getActivitySpecificInfo maps onto the delegate's getSpecificInfo.
            return activityBackupObjectVerificationService.getSpecificInfo(activity);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // Crash cleanup is left entirely to the delegate; a failure during cleanup reaches the
            // caller wrapped, not swallowed.
            activityBackupObjectVerificationService.cleanCrashedRunningActivity(activity);
        } catch(Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
