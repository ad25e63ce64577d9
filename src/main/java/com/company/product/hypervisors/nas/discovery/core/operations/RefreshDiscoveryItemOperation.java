/*
 * Refreshes one NAS discovery item: run locks it exclusively, reattaches it and calls doRefresh.
 * doRefresh marks it updating, checks that it still points to the same NAS, creates or updates its
 * file-share record, discovers it, marks it OK and reports progress and started, updated or failed
 * events. Failures inside that work go to handleFailure, which raises a specific alarm or attaches
 * an alert, and the item is set inaccessible. Errors that escape doRefresh, such as lock failures,
 * are reported by run and rethrown wrapped, and the lock is released in every case.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.event.EventError304;
import com.company.product.hypervisors.nas.discovery.core.event.EventError305;
import com.company.product.hypervisors.nas.discovery.core.event.EventError306;
import com.company.product.hypervisors.nas.discovery.core.event.EventError307;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterInaccessibleException;
import com.company.product.hypervisors.nas.discovery.core.exception.DifferentNasException;
import com.company.product.hypervisors.nas.discovery.core.exception.DuplicateNasException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareIncorrectCredentialsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareInsufficientPermissionsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareUnreachableException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.parse.NasUniquenessDetector;
import com.company.product.hypervisors.nas.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.hypervisors.nas.util.NasUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("NasRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNasDiscoveryOperation
{

	@Autowired
	private IctService ictService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Used only to clear the contents of a new item whose first refresh failed.
	 */
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	@Autowired
	private NasFileShareService nasFileShareService;

	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	/**
	 * Consulted before anything is written, so a duplicate or different NAS stops the refresh
	 * early.
	 */
	@Autowired
	private NasUniquenessDetector nasUniquenessDetector;


	public void run(RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException
	{
		LockResult lock = null;
		NasDiscoveryItem di = request.getDiscoveryItem();

		// Both flags are read from the item as passed in, before locking, and only pick the alert
		// title if run itself reports an error.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try
		{
			lock = lockExclusively(di, LockOwner.create(Lang.get("nas.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
			// di is replaced by what gr.reattach returns, so doRefresh and the error path below
			// both work on that object.
			di = gr.reattach(di);
			doRefresh(di, request.getPreferredErrorTarget());
		}
		catch (Throwable t)
		{
			// lock still null means lockExclusively itself failed; with skipOnLockFail set,
			// nothing is alerted or thrown, though the finally block still runs.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail())
			{
				// lock failed, but we were asked not to throw, simply return
				return;
			}

			try
			{
				AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
				if (request.getPreferredErrorTarget().isAlarm())
				{
					alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
				}
				else
				{
					// Title follows the pending change: CREATE_PENDING gives the add title,
					// CHANGE_PENDING gives isNew false and hasChanges true and so the edit title,
					// NONE gives the refresh title.
					String title = Lang.get(
							isNew ?
									"nas.event.di.cannot.add.title" :
									hasChanges ? "nas.event.di.cannot.edit.title" : "nas.event.di.cannot.refresh.title");
					hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
				}
			}
			catch (Exception e)
			{
				// Failure while alerting should not be handled
				alerter.error(e);
			}

			// Exception while lock is obtained
			if (lock != null)
			{
				// The state is changed only when the lock was obtained, so a failure while locking
				// leaves the item's state as it was.
				try
				{
					nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				}
				catch (NasDiscoveryItemServiceException e)
				{
					alerter.error(e);
				}
			}

			// Every throwable reaching here, errors included, is rethrown wrapped; the skipped
			// lock failure above is the only quiet exit.
			throw new NasDiscoveryServiceException(t);
		}
		finally
		{
			lockService.unlock(lock);
		}
	}


	private static I18nKey getDiTypeName()
	{
		return Lang.toKey("name.nas.di");
	}


	private void doRefresh(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget)
	{
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		// Read from the reattached item and passed on to the updated or failed events.
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo.setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.toKey("name.nas"));

		// Starting activity logging
		alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.starting", di.getName(), di.getPath(), di.getConnectionType().toString(), di.getTransporterHost().getName());

		Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
				new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
		);

		ProgressListener pl = getProgressListener(event, di);

		try
		{
			nasDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			// Uniqueness is checked right after the item is set to UPDATING and before any file
			// share is saved or discovered.
			checkUniqueness(di, isNew);

			// Progress steps are 30 before the share is saved, 85 after discovery and 100 on
			// success, or 0 on failure.
			pl.report(30);
			NasFileShare nasFileShare = createOrUpdateNasFileShare(di);

			nasFileShareService.discover(new DiscoverNasFileShareRequest(nasFileShare));

			pl.report(85);

			// Setting discovery state
			nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

			// Run ICT on all NAS jobs
			try
			{
				// Runs synchronously; a failure here is only logged, so a successful discovery is
				// still reported as updated.
				ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NAS));
			}
			catch (Throwable t)
			{
				alerter.error(t);
			}

			DateTime finishDate = DatetimeUtils.getCurrentDatetime();

			alerter.updateProgressAndDescription(event, 100, null);
			// Duration in whole seconds: a start at 10:00:00 and a finish at 10:01:05 gives 65.
			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
					new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));
		}
		catch (Throwable t)
		{
			//Exception occurred during refresh
			alerter.error(t);
			pl.report(0);

			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
					new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew)
			);

			try
			{
				// Wrapped so that an error while alerting or removing contents cannot skip the
				// inaccessible state set below.
				handleFailure(di, preferredErrorTarget, t);
			}
			catch (Throwable tt)
			{
				alerter.error(tt);
			}

			// Mark as inaccessible even if handling the failure threw
			try
			{
				nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
			}
			catch (Throwable ttt)
			{
				alerter.error(ttt);
			}
		}
	}


	/**
	 * A NOTHING_FOUND result passes only for a new item; for an existing item it means the share
	 * no longer matches its NAS and raises DifferentNasException.
	 */
	private void checkUniqueness(
			NasDiscoveryItem di, boolean isNew) throws Exception
	{
		UniquenessAssessmentResult result = nasUniquenessDetector.isNasUnique(di);

		switch (result.getResult())
		{
			case NOTHING_FOUND:
			{
				if (!isNew)
				{
					throw new DifferentNasException();
				}
			}
			break;
			// Carries the already registered item so the duplicate alarm can name it.
			case DUPLICATE_FOUND:
			{
				throw new DuplicateNasException(result.getExistingDi());
			}
			case MATCH_FOUND:
			{
				// NO ACTION
			}
			break;
			// Any result value without its own case is refused rather than treated as a match.
			default:
			{
				throw new FeatureNotSupportedException();
			}
		}
	}


	/**
	 * Maps the failure to one event and reports it as an alarm or as an alert on the item,
	 * depending on the preferred error target.
	 */
	private void handleFailure(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException)
	{
		boolean isDuplicate = false;
		boolean isTransporterInaccessible = false;
		boolean isShareUnreachable = false;
		boolean isInvalidShareCredentials = false;
		boolean isShareInsufficientPermissions = false;

		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		NasDiscoveryItem existingDi = null;
		// Matching on the root cause lets a wrapped exception, such as one raised deep inside
		// discovery, still select its specific event; checks go in order and the first match wins.
		Throwable rootCause = Utils.getRootCause(originalException);

		if (rootCause instanceof DuplicateNasException)
		{
			//duplicate di exception exists
			isDuplicate = true;
			existingDi = ((DuplicateNasException) rootCause).getExistingDi();
		}
		else if (rootCause instanceof AssignedTransporterInaccessibleException)
		{
			isTransporterInaccessible = true;
		}
		else if (rootCause instanceof ShareUnreachableException)
		{
			isShareUnreachable = true;
		}
		else if (rootCause instanceof ShareIncorrectCredentialsException)
		{
			isInvalidShareCredentials = true;
		}
		else if (rootCause instanceof ShareInsufficientPermissionsException)
		{
			isShareInsufficientPermissions = true;
		}

		AbstractEvent alarm;
		boolean preserveTitle = false;
		if (isDuplicate)
		{
			alarm = new EventError64(di, getDiTypeName(), existingDi);
		}
		else if (isTransporterInaccessible)
		{
			alarm = new EventError304(di);
		}
		else if (isShareUnreachable)
		{
			alarm = new EventError305(di);
		}
		else if (isInvalidShareCredentials)
		{
			alarm = new EventError306(di);
		}
		else if (isShareInsufficientPermissions)
		{
			alarm = new EventError307(di);
		}
		else
		{
			// Any other root cause falls back to the generic event, described by that root cause.
			alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
		}

		try
		{
			if (preferredErrorTarget.isAlarm())
			{
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
			}
			else
			{
				String title = alarm.getTitle();
				if (!preserveTitle)
				{
					title = Lang.get(isNew ?
							"nas.event.di.cannot.add.title" :
							hasChanges ? "nas.event.di.cannot.edit.title" : "nas.event.di.cannot.refresh.title");
				}
				hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
			}

			// Removal happens only if the alarm or alert call returned normally, since both share
			// this try block.
			if (isNew)
			{
				//remove everything if a new DI failed
				removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
			}
		}
		catch (Exception e)
		{
			// Failure while alerting should not be handled
			alerter.error(e);
		}
	}


	/**
	 * Reuses the share already linked to the item, or builds one: a CIFS item gets CIFS and any
	 * other connection type NFS, with capacity 0 and condition INACCESSIBLE until discovery runs.
	 */
	private NasFileShare createOrUpdateNasFileShare(NasDiscoveryItem di)
	{
		NasFileShare nasFileShare = nasFileShareService.getByDi(di);
		if (nasFileShare == null)
		{
			NasGroup group = NasUtils.getNasGroup(di);

			nasFileShare = new NasFileShare()
					.setConnectionType(
							di.getConnectionType().equals(NasDiscoveryItem.CONNECTION_TYPE.CIFS) ? NasFileShare.CONNECTION_TYPE.CIFS : NasFileShare.CONNECTION_TYPE.NFS)
					.setNasGroup(group)
					.setDiscoveryItem(di).setCapacity(0L)
					.setAdded(DatetimeUtils.getCurrentDatetime());

			nasFileShare.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
		}

		// Name and path are copied from the item on every refresh, so edits to either reach an
		// existing share.
		nasFileShare.setName(di.getName())
				.setPath(di.getPath());

		// Returns what gr.save returns, and that object is what the caller passes to discovery.
		return gr.save(nasFileShare);
	}

}
