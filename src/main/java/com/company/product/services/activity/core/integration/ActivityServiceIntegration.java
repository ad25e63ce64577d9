/*
 * Contract each activity type implements so generic activity code can start, stop, remove, create
 * and inspect a type-specific activity by its id or parent Activity; every operation reports
 * failure as ActivityServiceException.
 */
package com.company.product.services.activity.core.integration;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

public interface ActivityServiceIntegration {
    void start(Long activityId) throws ActivityServiceException;
    /**
     * stopReason gives the enum category of the stop, and reason an I18nKey describing it.
     */
    void stop(Long activityId, ActivityConstants.STOP_REASON stopReason, I18nKey reason) throws ActivityServiceException;
    void remove(Long activityId) throws ActivityServiceException;
    Long createNew(Activity parentActivity, ActivitySpecific activity) throws ActivityServiceException;
    int getProgress(Activity activity) throws ActivityServiceException;
    ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException;
    void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException;
}
