/*
 * Central service for Activity records: it creates and updates them, lists and counts them, and
 * removes or stops them. Work that depends on the activity type (storing specific info, removal,
 * progress, stopping and crash cleanup) goes to the ActivityServiceIntegration or
 * ActivityFacadeIntegration found for the activity's type through IntegrationLocatorService. Most
 * public methods wrap any Throwable in ActivityServiceException. convertFrom and stopAllActivities
 * do not.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityService {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private ActivityDao activityDao;

	@Autowired
	private ActivityDataMiningDao activityDataMiningDao;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private AuthenticationInfoService authenticationInfoService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Milliseconds to wait between polls in stopAllActivities (15 s). With 10 retries the wait
	 * totals at most about 150 s.
	 */
	private static final int TIMEOUT_WAIT_ACTIVITY_STOPPED = 15000;//15 sec


	/**
	 * REQUIRES_NEW commits the activity in its own transaction, so the record persists even if the
	 * caller's transaction later rolls back.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW) // keep it NEW transaction !
	public Long createNew(String name, Activity.TYPE type, Activity.STATUS status, DateTime created, ActivitySpecific activitySpecific, Activity.INITIATOR initiator, @N Long userId) throws ActivityServiceException, AuthenticationServiceException {

		User authenticatedUser = null;
		// A USER-initiated activity needs a user: the given userId is looked up, or the logged-in
		// user is used when it is null. If no user is found, AuthenticationServiceException is
		// thrown before the try block, so it is not wrapped.
		if(initiator == Activity.INITIATOR.USER){
			if(userId == null){
				authenticatedUser = authenticationService.getLoggedUser();
			} else {
				authenticatedUser = authenticationInfoService.getUserById(userId);
			}
			if(authenticatedUser == null){
				throw new AuthenticationServiceException(Lang.get("services.auth.security.user.not.auth"));
			}
		}


		try {
			Long id = null;
			// For USER the check above guarantees authenticatedUser is non-null here, so its id is
			// stored; any other initiator stores no user id.
			if(initiator == Activity.INITIATOR.USER){
				if(authenticatedUser != null){
					id = authenticatedUser.getId();
				} else {
					id = userId;
				}
			} else {
				id = null;
			}

			// The name is cut to 1024 characters by ellipsis, and the creation time also seeds
			// lastRunDateTime.
			Activity activity = new Activity()
					.setName(RenderingUtils.ellipsis(name, 1024))
					.setType(type)
					.setStatus(status)
					.setCreated(created)
					.setLastRunDateTime(created)
					.setInitiator(initiator)
					.setUserId(id);
			// Saving first gives the activity its id before the type integration stores the
			// specific info against it.
			activity = gr.save(activity);
			//save activity specific info
			integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).createNew(activity, activitySpecific);

			return activity.getId();
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	public void update(Long activityId, Activity.STATUS status, @N String statusDesc, DateTime lastRunDateTime) throws ActivityServiceException {
		try {
			// statusDesc may be null; like the name, it is cut to 1024 characters.
			Activity activity = gr.get(Activity.class, activityId);
			activity.setStatus(status);
			activity.setStatusDesc(RenderingUtils.ellipsis(statusDesc, 1024));
			activity.setLastRunDateTime(lastRunDateTime);
			gr.save(activity);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	public void remove(List<Long> idList) throws ActivityServiceException {
		try {
			// Ids are processed in order, and the first failure stops the loop and is wrapped.
			for (Long id : idList) {
				removeActivity(id);
			}
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	private void removeActivity(Long id) throws ActivityServiceException {
		Activity activity = gr.get(Activity.class, id);
		// Unknown ids and activities with status RUNNING are skipped without error. Deleting the
		// rows is left to the type's integration.
		if (activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
			//delete activity specific info
			integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(id);
		}
	}


	/**
	 * noRollbackFor = Throwable keeps the removals made before a failure committed, even though
	 * the failure is still rethrown.
	 */
	@Transactional(readOnly = false, noRollbackFor = Throwable.class)
	public void removeOlderThan(DateTime killAllBefore) throws ActivityServiceException {
		try {
			activityDao.removeOlderThan(killAllBefore, activity ->
				integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(activity.getId())
			);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	@Transactional(readOnly = true)
	public ListActivitiesResponse getActivities(int start, int pageSize, @N String searchText) throws ActivityServiceException {
		try {
			return activityDataMiningDao.listActivities(start, pageSize, searchText);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	@Transactional(readOnly = true)
	public List<Activity> getRunningActivities(int start, int pageSize) throws ActivityServiceException {
		try {
			return activityDataMiningDao.getRunningActivities(start, pageSize);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	/**
	 * Calls a custom implementation on integrator to get progress info
	 *
	 * @param activity
	 * @return
	 * @throws ActivityServiceException
	 */
	public int getProgress(Activity activity) throws ActivityServiceException {
		try {
			// Returns whatever the type's integration reports; no range is enforced here.
			return integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getProgress(activity);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	/**
	 * Calls a custom implementation on integrator to get activity info
	 *
	 * @param activity
	 * @return
	 * @throws ActivityServiceException
	 */
	public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
		try {
			return integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getActivitySpecificInfo(activity);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	public void cleanCrashedRunningActivities() throws ActivityServiceException {
		try {
			// A null restriction means no ordering or limit, and status matches any member of
			// RUNNING_STATUS.
			List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING_STATUS);

			for (Activity activity : activities) {
				// A failure for one activity is ignored so the rest are still cleaned. Only a
				// failure in loading the list reaches the outer catch.
				try {
					integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).cleanCrashedRunningActivity(activity);
				} catch (Throwable ignore) {
					//we should continue for all activities
				}
			}
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	/**
	 * Maps the request initiator to the activity initiator; SYSTEM becomes AUTOMATIC. A null
	 * initiator returns null, and any other value throws MatchException.
	 */
	public Activity.INITIATOR convertFrom(AbstractRequest.INITIATOR initiator) throws FeatureNotSupportedException {
		if(initiator == null){
			return null;
		}
		Activity.INITIATOR activityInitiator = null;
		switch (initiator){
			case USER:
				activityInitiator = Activity.INITIATOR.USER;
				break;
			case SYSTEM:
				activityInitiator = Activity.INITIATOR.AUTOMATIC;
				break;
			case SCHEDULE:
				activityInitiator = Activity.INITIATOR.SCHEDULE;
				break;
			default:
				throw new MatchException(null, null);
		}
		return activityInitiator;
	}

	/**
	 * Returns null when userId is null or when no user has that id.
	 */
	public String getInitiatorNameByUserId(@N Long userId) throws ActivityServiceException {
		try {
			String name = null;
			if(userId != null){
				User user = authenticationInfoService.getUserById(userId);
				name = user == null ? null : user.getFullName();
			}
			return name;
		} catch (Throwable e){
			throw new ActivityServiceException(e);
		}
	}


	@Transactional(readOnly = true)
	public int countActivitiesFailed(DateTime viewedTime) throws ActivityServiceException {
		try {
			// Counts FAILED activities. With viewedTime, only those created between viewedTime and
			// now are counted; with null, every failed activity is counted.
			Filter errorFilter = Filter.create()
									.withEqAndCriteria(CollectionUtils.lmap("status", Activity.STATUS.FAILED));
			if(viewedTime != null){
				errorFilter.continueWithBetweenCriteria("created", viewedTime, new DateTime());
			}
			return gr.getInstanceCount(Activity.class, errorFilter);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	@Transactional(readOnly = true)
	public int countActivitiesRunning() throws ActivityServiceException {
		try {
			// Counts every status in RUNNING_STATUS, whereas stopAllActivities polls only the
			// single RUNNING status.
			return gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING_STATUS);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	public void updateLastViewed() throws ActivityServiceException {
		try {
			// Stores the current time as epoch milliseconds in string form.
			settingsService.setValue("system.activities.last.viewed.time", String.valueOf(DateTime.now().getMillis()));
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	public void removeAll(Long... excludeIdList) throws ActivityServiceException {
		try {
			// Only activities in NOT_RUNNING_STATUS are loaded. Calling with no arguments gives an
			// empty exclusion list, so none are kept.
			List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.NOT_RUNNING_STATUS);
			List<Long> excludeIds = Arrays.asList(excludeIdList);
			if(!excludeIds.isEmpty()){
				activities.removeIf(act->excludeIds.contains(act.getId()));
			}


			for (Activity activity : activities) {
				if (activity != null && Activity.STATUS.NOT_RUNNING_STATUS.contains(activity.getStatus())) {
					//delete specific activity info
					integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(activity.getId());
				}
			}
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}


	@Transactional(readOnly = true)
	public void sendStopSignalToAllActivities(ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
		try {
			// The private overload loads only status RUNNING, so the RUNNING_STATUS check below
			// passes for every loaded row.
			List<Activity> activities = getRunningActivities();
			for (Activity activity : activities) {
				if (activity != null && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
					//stop specific activity
					integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).stop(activity.getId(), reason, reasonDescription);
				}
			}
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public List<Activity> getRunningListActivities(Integer limit) throws ActivityServiceException {
		try {
			// Newest first by creation time, with at most limit rows.
			return gr.getMultipleByAttribute(Activity.class, Restriction.desc("created").max(limit), "status", Activity.STATUS.RUNNING_STATUS);
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	/**
	 * Sends a stop through the facade integration to each RUNNING activity, then polls until none
	 * remain. Returns true only if the count reaches 0. Any exception is logged and false is
	 * returned.
	 */
	public boolean stopAllActivities(){
		boolean isStoppedAll = false;

		try {
			List<Activity> activities = getRunningActivities();
			alerter.l7info("activity.stopping.activities.text", activities.size());
			for(Activity activity : activities) {
				if(activity != null && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
					alerter.l7info("activity.stopping.stop.activity", activity.getName());
					integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class)
							.get(activity.getType()).stop(activity.getId());

				}
			}

			int maxRetries = 10;
			int count = gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING);
			// The post-decrement allows at most 10 sleeps. For example, if the count drops to 0
			// after the third poll, the wait is about 45 s and the method returns true.
			while(count > 0 && maxRetries-- > 0){
				Utils.sleepPeacefully(TIMEOUT_WAIT_ACTIVITY_STOPPED);
				count = gr.getInstanceCount(Activity.class, null, "status", Activity.STATUS.RUNNING);
			}

			isStoppedAll = (count == 0);
		} catch (Throwable t){
			alerter.error(t.getMessage());
		}

		return isStoppedAll;
	}

	/**
	 * Matches exactly RUNNING, not the wider RUNNING_STATUS set.
	 */
	private List<Activity> getRunningActivities() {
		return gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING);
	}

	@Transactional(readOnly = true)
	public List<String> getRunningActivityNames() throws ActivityServiceException {
		try {
			return activityDao.collectsRunningActivityNames();
		} catch (Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

}
