/*
 * Adapts the federated repository migration service to the generic ActivityServiceIntegration
 * contract, so the activity framework can start, stop, remove, create, track and clean up
 * migration activities. Each method passes its arguments unchanged to the injected service and
 * returns whatever the service returns. Any Throwable, including Errors and runtime exceptions, is
 * caught and rethrown inside ActivityServiceException with the original kept as its cause.
 */
package com.company.product.services.activity.core.integration.repository;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.integration.repository.service.ActivityFederatedRepoMigrationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityBackupRepoMigrationServiceIntegration implements ActivityServiceIntegration {

    /**
     * This field is injected by Spring after construction and stays null on an instance created
     * with new.
     */
    @Autowired
    private ActivityFederatedRepoMigrationService activityFederatedRepoMigrationService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            this.activityFederatedRepoMigrationService.start(activityId);
        } catch (Throwable t) {
            // Catching Throwable instead of Exception also wraps Errors, so callers that catch
            // ActivityServiceException see those as well.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            this.activityFederatedRepoMigrationService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            this.activityFederatedRepoMigrationService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // Only an ActivityFederatedBackupRepoMigration passes this cast. Any other
            // ActivitySpecific raises ClassCastException inside the try, which then reaches the
            // caller wrapped in ActivityServiceException.
            return this.activityFederatedRepoMigrationService.createNew(activity, (ActivityFederatedBackupRepoMigration) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The progress value comes straight from the service with no range check or conversion
            // here.
            return this.activityFederatedRepoMigrationService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // Renames the service's getSpecificInfo to the interface's getActivitySpecificInfo
            // without changing the result.
            return this.activityFederatedRepoMigrationService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // A failure while cleaning up reaches the caller as ActivityServiceException.
            this.activityFederatedRepoMigrationService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
