/*
 * Adapts ActivityJobRunService to the ActivityServiceIntegration contract, so activity code can
 * start, stop, remove, create, inspect and clean up job-run activities through the common
 * interface. Each method passes its arguments unchanged to the service method of the same name,
 * except getActivitySpecificInfo, which calls getSpecificInfo. Any Throwable, runtime errors
 * included, is rethrown wrapped in ActivityServiceException, so callers only have to handle that
 * one checked type.
 */
package com.company.product.services.activity.core.integration.job;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityJobRunServiceIntegration implements ActivityServiceIntegration {

    /**
     * Injected by Spring; every method here depends on it, and the class holds no other state.
     */
    @Autowired
    private ActivityJobRunService activityJobRunService;


    /**
     * The service restarts the job only if it is allowed to run; otherwise this call returns
     * without error.
     */
    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {

            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            activityJobRunService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    /**
     * specificActivity must be an ActivityJobRun. Anything else raises ClassCastException inside
     * the try, which surfaces as ActivityServiceException rather than escaping unwrapped. Returns
     * the id of the saved record.
     */
    @Override
    public Long createNew(Activity parentActivity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            return activityJobRunService.createNew(parentActivity, (ActivityJobRun) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activityJobRunService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activityJobRunService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    /**
     * The service decides from the stored ActivityJobRun and the job execution state whether the
     * activity is removed or has its status corrected.
     */
    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityJobRunService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
