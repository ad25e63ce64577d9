/*
 * Remote API behind the activities page. Listing, stopping everything and the last-viewed marker
 * go straight to ActivityService. Details and per-activity stops first load the Activity by id,
 * then hand off to the facade integration registered for its TYPE. The count of failures compares
 * against a last-viewed time that is stored in settings as epoch milliseconds.
 */
package com.company.product.services.activity.facade;

import com.company.product.api.services.activity.ActivityManagement;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.ValidationUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Remote facade of the activities page. The details and the stopping of an activity go to the
 * facade integration of its type, with the permission and licence checks that integration carries.
 */
@Service
@RemotingApiAction(ActivityManagement.class)
public class ActivityFacade implements ActivityManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod
    public ListActivitiesResponse list(int start, int pageSize, @N String searchText) throws ActivityServiceException {
        // Paging and text search are left entirely to ActivityService; searchText may be null.
        return activityService.getActivities(start, pageSize, searchText);
    }

    @Override
    @RemotingApiMethod
    public ActivityDetailDto getDetail(Long activityId) throws ActivityServiceException {
        // An unknown activity id fails in integrationOf before any integration is reached.
        return integrationOf(activityId).getCommonInfo(activityId);
    }

    @Override
    @RemotingApiMethod
    public void stop(Long[] idList) throws ActivityServiceException {
        // Ids are stopped one at a time in order. An exception ends the loop, and the ids already
        // handled stay stopped.
        for (Long id : idList) {
            integrationOf(id).stop(id);
        }
    }

    @Override
    @RemotingApiMethod
    public boolean stopAll() {
        return activityService.stopAllActivities();
    }

    @Override
    @RemotingApiMethod
    public int countFailedSinceLastViewed() throws ActivityServiceException {
        try {
            // The setting holds epoch milliseconds. When it has never been set, null is passed on
            // instead of a date; otherwise a value such as 0 becomes the 1970 epoch DateTime.
            Long viewed = settingsService.getLongValue(SettingsConstants.SYSTEM_ACTIVITIES_LAST_VIEWED_TIME);
            return activityService.countActivitiesFailed(viewed == null ? null : new DateTime(viewed));
        } catch (ActivityServiceException e) {
            // Passed on as is, so it is not wrapped twice; anything else is wrapped once.
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @RemotingApiMethod
    public void updateLastViewed() throws ActivityServiceException {
        activityService.updateLastViewed();
    }

    private ActivityFacadeIntegration integrationOf(Long activityId) {
        Activity activity = gr.get(Activity.class, activityId);
        // A missing activity fails here with the "common.no.item" key, so the type lookup below
        // never runs on null.
        ValidationUtils.assertNotNull(activity, "common.no.item");
        // Integrations are located by the activity's TYPE, so each type is served by the facade
        // integration registered for it.
        return integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType());
    }
}
