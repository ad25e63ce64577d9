/*
 * Adapts the backup repository maintenance service to the generic ActivityServiceIntegration
 * contract, so the activity framework can drive this kind of activity through the same calls as
 * any other. Each method passes its arguments unchanged to the injected service and returns the
 * result as is. Any Throwable from the service, Errors included, is rethrown wrapped in
 * ActivityServiceException, so callers only ever handle that one checked type.
 */
package com.company.product.services.activity.core.integration.repository;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.integration.repository.service.ActivityBackupRepoMaintenanceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityBackupRepoMaintenanceServiceIntegration implements ActivityServiceIntegration {

    /**
     * Spring fills this field after construction. An instance created with new therefore has it
     * null, and the resulting NullPointerException reaches callers wrapped like any other failure.
     */
    @Autowired
    private ActivityBackupRepoMaintenanceService activityBackupRepoMaintenanceService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            this.activityBackupRepoMaintenanceService.start(activityId);
        } catch (Throwable t) {
            // The original Throwable is passed to ActivityServiceException, so the underlying
            // cause travels with it.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            this.activityBackupRepoMaintenanceService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            this.activityBackupRepoMaintenanceService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects an ActivityBackupRepoMaintenance. Any other ActivitySpecific raises
            // ClassCastException inside the try, so it too arrives wrapped in
            // ActivityServiceException, while a null passes the cast unchanged.
            return this.activityBackupRepoMaintenanceService.createNew(activity, (ActivityBackupRepoMaintenance) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return this.activityBackupRepoMaintenanceService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // The interface method name differs from the service's getSpecificInfo; only the name
            // changes here, not the data.
            return this.activityBackupRepoMaintenanceService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // A failed cleanup surfaces as ActivityServiceException rather than as an unchecked
            // error.
            this.activityBackupRepoMaintenanceService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
