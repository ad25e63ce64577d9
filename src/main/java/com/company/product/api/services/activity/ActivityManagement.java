package com.company.product.api.services.activity;

import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.call.ListActivitiesResponse;

/**
 * Remote API of the activities page: the activities (running first), the details of one, stopping
 * some of them or all running ones, the failed ones since they were last viewed.
 */
public interface ActivityManagement {

    ListActivitiesResponse list(int start, int pageSize, String searchText) throws ActivityServiceException;

    ActivityDetailDto getDetail(Long activityId) throws ActivityServiceException;

    void stop(Long[] idList) throws ActivityServiceException;

    boolean stopAll();

    /**
     * The failed activities created since the user last viewed the activities (all of them before the first view).
     */
    int countFailedSinceLastViewed() throws ActivityServiceException;

    /**
     * Notes that the activities were viewed now.
     */
    void updateLastViewed() throws ActivityServiceException;
}
