package com.company.product.services.activity.facade.integration;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

/**
 * One activity type's part in the activities page: the details of its activities, and starting,
 * restarting and stopping them. Looked up by the activity's type.
 */
public interface ActivityFacadeIntegration {

    ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException;

    /**
     * Prepares the activity to be run again (opening the sessions it needs) and returns what it will
     * run with; null when the type has nothing to prepare.
     */
    <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException;

    void start(Long activityId) throws ActivityServiceException;

    /**
     * Runs the activity again with what it ran with; the client's UTC offset (in milliseconds) names
     * the files it creates. Only types that can repeat their activities support it.
     */
    default void restart(Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        throw new FeatureNotSupportedException("restart is not supported for this activity type");
    }

    void stop(Long... idList) throws ActivityServiceException;
}
