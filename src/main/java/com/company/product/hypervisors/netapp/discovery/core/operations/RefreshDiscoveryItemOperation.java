/*
 * Refreshes a NetApp discovery item and mirrors its storage contents into the database while
 * holding an exclusive lock. run locks and reattaches the item. doRefresh marks it updating,
 * checks that no other item uses the same host, then calls discoverStorageContents. That step
 * validates the account role and node versions, syncs stored volumes and LUNs with the API,
 * rescans datastore mappings and saves the counts, model and version. Failures inside doRefresh
 * become a typed alarm or an attached alert via handleFailure and leave the item inaccessible; run
 * handles errors raised before that, and the finally block unlocks on every path.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppCannotConnectAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppIncorrectCredentialAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppInsufficientPermissionAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppVersionNotSupportedAlarm;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDuplicateException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppInsufficientPermissionException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppVersionNotSupportedException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.hypervisors.netapp.discovery.core.model.RefreshProgressStatus;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppApiService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppDiscoveryItemService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppVolumeService;
import com.company.product.hypervisors.netapp.utils.NetAppUtils;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppSvmDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError317;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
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
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes the discovery item and its storage contents.
 */
@Component("NetAppRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNetAppDiscoveryOperation {
	@Autowired
	private NetAppDiscoveryItemService netAppDiscoveryItemService;
	@Autowired
	private NetAppApiService netAppApiService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private NetAppVolumeService netAppVolumeService;
	@Autowired
	private NetAppLunService netAppLunService;
	/**
	 * Removes datastore mappings for deleted LUNs and rescans LUN-to-datastore mappings after the
	 * LUN sync.
	 */
	@Autowired
	private NetAppLunAndDataStoreMappingOperation lunAndDataStoreMappingOperation;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	/**
	 * Used only to clear the discovered contents of a new item whose first refresh failed.
	 */
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	public void run( RefreshDiscoveryItemRequest request ) throws NetAppDiscoveryServiceException {
		LockResult lock = null;

		NetAppDiscoveryItem di = request.getDiscoveryItem();
		// Both flags are read from the caller's copy before locking and reattaching, so the error
		// title in the catch block can still be chosen when reattach throws and di was never
		// replaced.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try {
			//Lock
			lock = lockExclusively( di, LockOwner.create( Lang.get( "netapp.services.discovery.item.lock.discovery" ) ),
									LockingConstants.LOCK_REASON.REFRESH );

			// Refresh DiscoveryItem object
			di = gr.reattach( di );

			// doRefresh catches and reports its own failures without rethrowing, so the catch
			// below mainly sees lock, reattach or setup errors that occur before doRefresh's own
			// handler.
			doRefresh( di, request.getPreferredErrorTarget() );
		} catch ( Throwable t ) {
			// Skip silently when the lock could not be acquired and the request allows it
			if ( lock == null && ( t instanceof LockServiceException ) && request.isSkipOnLockFail() ) {
				// The request opted out of lock contention: a LockServiceException with no lock
				// held ends quietly with no alert and no state change, though the finally block
				// still runs.
				return;
			}

			try {
				final I18nKey typeName = getDiTypeName();
				// This path has no root-cause classification and always reports the generic error
				// event with the throwable's description.
				final AbstractEvent alarm = new EventError63( di, typeName, Utils.getDescription( t ) );
				if ( request.getPreferredErrorTarget().isAlarm() ) {
					alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
				} else {
					// The title follows the pending change, e.g. isNew=false and hasChanges=true
					// picks the edit title; a pending create wins over edits, and neither flag
					// means a plain refresh.
					final String title = Lang.get( ( isNew ? "netapp.event.di.cannot.add.title" :
													   ( hasChanges ? "netapp.event.di.cannot.edit.title" : "netapp.event.di.cannot.refresh.title" ) ),
												   typeName );
					hypervisorDiscoveryService.attachAlert( di, new Alert( 0L, title, alarm.getDescription() ) );
				}
			} catch ( final Exception e ) {
				// Alerting failures are only logged, so the original throwable is still wrapped
				// and rethrown below.
				alerter.error( e );
			}

			// Set inaccessible state
			if ( lock != null ) {
				try {
					netAppDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE );
				} catch ( final NetAppDiscoveryItemServiceException e ) {
					alerter.error( e );
				}
			}

			throw new NetAppDiscoveryServiceException( t );
		} finally {
			//Unlock
			lockService.unlock( lock );
		}
	}

	private void doRefresh( NetAppDiscoveryItem di, final AbstractRequest.ERROR_TARGET preferredErrorTarget ) {
		// Start time is shared by the success and failure events to report the duration in whole
		// seconds.
		final DateTime startDate = DatetimeUtils.getCurrentDatetime();
		final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		final Object itemType = getDiTypeName();

		final DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo.setItemType( itemType )//
			.setName( di.getHost() )//
			.setTitle( itemType );

		alerter.l7info( CustomOptions.prefixedBy( di ), "netapp.services.discovery.starting", di.getHost(), di.getUsername() );
		//Publish start event
		final Event event = alerter.eventInfo( EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent( discoveryItemEventInfo ) );
		// The listener is tied to the start event so that the percentages reported below update
		// that event's progress.
		final ProgressListener pl = getProgressListener( event, di );

		try {
			// Set to "updating" status
			netAppDiscoveryItemService.setStatus( di, StateInfo.STATUS.UPDATING );

			//Perform a check again the uniqueness
			checkUniqueness( di );

			pl.report( RefreshProgressStatus.VERIFY_THE_UNIQUE.getPercent() );

			// The listener handed to the content discovery is scoped with withSpan between the
			// START_REFRESH_CONTENT and END_VERIFY_CONTENT percentages.
			discoverStorageContents( di, pl.withSpan( RefreshProgressStatus.START_REFRESH_CONTENT.getPercent(),
													 RefreshProgressStatus.END_VERIFY_CONTENT.getPercent() ) );

			// Finish progress
			alerter.updateProgressAndDescription( event, RefreshProgressStatus.FINISH.getPercent(), null );

			// Set state to OK
			netAppDiscoveryItemService.setState( di, Stateful.STATE.OK );

			//Check volumes
			final List<NetAppVolume> volumes = netAppVolumeService.getByDiscoveryItem( di );
			// Volume alarms are raised after the state is set to OK, so a volume in an alarming
			// state raises EventError317 but does not change the item's state.
			for ( final NetAppVolume volume : volumes ) {
				if ( NetAppUtils.shouldAlarmForVolumeState( volume.getState() ) ) {
					alerter.alarmError( EventConstants.SOURCE.DISCOVERY, new EventError317( di, volume.getName() ) );
				}
			}

			final DateTime finishDate = DatetimeUtils.getCurrentDatetime();
			//Publish success event
			alerter.eventInfo( EventConstants.SOURCE.DISCOVERY,
							   new DiscoveryItemUpdatedEvent( discoveryItemEventInfo, Seconds.secondsBetween( startDate, finishDate ).getSeconds(), di, isNew ) );

		} catch ( final Throwable t ) {
			alerter.error( t );
			// Progress is reset to 0 so the start event does not show a partial percentage for a
			// failed run.
			pl.report( 0 );

			//Publish failed event
			alerter.eventInfo( EventConstants.SOURCE.DISCOVERY,
							   new DiscoveryItemUpdateFailedEvent( discoveryItemEventInfo, Seconds.secondsBetween( startDate, DatetimeUtils.getCurrentDatetime() ).getSeconds(),
																   di, isNew ) );

			try {
				// Guarded separately so that a failure while reporting still lets the state be set
				// to inaccessible below.
				handleFailure( di, preferredErrorTarget, t );
			} catch ( final Throwable t1 ) {
				alerter.error( t1 );
			}

			try {
				netAppDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE );
			} catch ( final Throwable t1 ) {
				alerter.error( t1 );
			}
		}
	}

	private void handleFailure( NetAppDiscoveryItem di,
								final AbstractRequest.ERROR_TARGET preferredErrorTarget,
								final Throwable exception ) {
		// Flags are taken before reattach, from the same instance doRefresh was working on.
		final boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		// Content failures arrive wrapped, e.g. an API error in discoverVolumes is wrapped there
		// and again by discoverStorageContents, so the checks below match on the root cause
		// Utils.getRootCause returns.
		final Throwable rootCause = Utils.getRootCause( exception );
		try {
			// A reattach failure is only logged, and the alarm is then built from the instance
			// already held.
			di = gr.reattach( di );
		} catch ( Throwable e ) {
			alerter.error( e );
		}

		//Handle the cause
		AbstractEvent alarm = null;
		String netAppApiExceptionDescription = null;
		final I18nKey typeName = getDiTypeName();
		// The order matters: domain exceptions are matched first, then API errors by HTTP code,
		// then connection failures; anything else falls through to the generic event.
		if ( rootCause instanceof NetAppDuplicateException ) {
			alarm = new EventError64( di, typeName, ( ( NetAppDuplicateException ) rootCause ).getExistingDi() );
		} else if ( rootCause instanceof NetAppInsufficientPermissionException ) {
			alarm = new NetAppInsufficientPermissionAlarm( di );
		} else if ( rootCause instanceof NetAppVersionNotSupportedException ) {
			alarm = new NetAppVersionNotSupportedAlarm( di, typeName );
		} else if ( rootCause instanceof NetAppApiException ) {
			final NetAppApiException netAppApiException = ( ( NetAppApiException ) rootCause );
			// This may return null for response codes that are neither unauthorized nor access
			// denied; the HTTP response message is kept for the fallback below.
			alarm = handleNetAppApiError( netAppApiException, di );
			netAppApiExceptionDescription = netAppApiException.getHttpResponseMessage();
		} else if ( Utils.isConnectionException( rootCause ) ) {
			alarm = new NetAppCannotConnectAlarm( di, typeName );
		}
		if ( alarm == null ) {
			// Fallback alarm, e.g. an API error with an unmapped code reports its HTTP response
			// message rather than the exception description.
			alarm = new EventError63( di, typeName, netAppApiExceptionDescription != null ? netAppApiExceptionDescription : Utils.getDescription( rootCause ) );
		}

		try {
			if ( preferredErrorTarget.isAlarm() ) {
				alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
			} else {
				String title = Lang.get( ( isNew ? "netapp.event.di.cannot.add.title" :
												   ( hasChanges ? "netapp.event.di.cannot.edit.title" : "netapp.event.di.cannot.refresh.title" ) ),
										 typeName );
				hypervisorDiscoveryService.attachAlert( di, new Alert( 0l, title, alarm.getDescription() ) );
			}

			// This shares the try with alerting, so if raising the alarm or attaching the alert
			// throws, the contents of the new item are not removed.
			if ( isNew ) {
				//A new discovery item that failed to refresh must clean up its discovered contents
				removeDiscoveryItemOperation.removeDiscoveryItemContents( di );
			}

		} catch ( final Exception e ) {
			alerter.error( e );
		}
	}

	/**
	 * Maps only the unauthorized and access-denied response codes to alarms; any other code yields
	 * null.
	 */
	private AbstractEvent handleNetAppApiError( NetAppApiException rootCause, NetAppDiscoveryItem di ) {
		AbstractEvent alarm = null;
		final int responseCode = rootCause.getHttpResponseCode();

		if ( NetAppUtils.isUnauthorized( responseCode ) ) {
			alarm = new NetAppIncorrectCredentialAlarm( di );
		} else if ( NetAppUtils.isAccessDenied( responseCode ) ) {
			alarm = new NetAppInsufficientPermissionAlarm( di );
		}

		return alarm;
	}

	private static I18nKey getDiTypeName(  ) {
		return Lang.toKey( "name.netapp.di" );
	}

	/**
	 * The item passes when the host lookup is empty or returns only itself; the first other item
	 * on the same host is carried in the exception as the existing item.
	 */
	private void checkUniqueness( final NetAppDiscoveryItem di ) throws NetAppDuplicateException {
		List<NetAppDiscoveryItem> duplicatedCandidates = netAppDiscoveryItemService.getByHost( di.getHost() );
		for ( NetAppDiscoveryItem duplicatedCandidate : duplicatedCandidates ) {
			if ( duplicatedCandidate.getId().equals( di.getId() ) ) {
				continue;
			}

			//If there is already another discovery item using this one, this item cannot be created
			throw new NetAppDuplicateException( duplicatedCandidate );
		}
	}

	private void discoverStorageContents( NetAppDiscoveryItem di, final ProgressListener pl ) throws NetAppDiscoveryServiceException {
		try {
			//1. Check storage versions
			String version = null;
			String model = null;

			alerter.l7info( Options.prefixedBy( di ), "netapp.services.accessor.dump", di.getName() );
			final String username = di.getUsername();
			final NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor( di );
			final NetAppAccountDto netAppAccountDto = accessor.getAccountByName( username );
			// The account is looked up by the item's own username; a missing account or an
			// unsupported role name fails before any inventory is read.
			if ( ( netAppAccountDto == null ) || !NetAppUtils.isSupportedUserRole( netAppAccountDto.getRole().getName() ) ) {
				throw new NetAppInsufficientPermissionException();
			}
			//Fetch Nodes
			final List<NetAppNodeDto> nodes = accessor.getNodes();
			// Every node must pass the version check, but model and version are taken from the
			// first node only; with no nodes, both stay null and nothing is rejected.
			for ( final NetAppNodeDto node : nodes ) {
				if ( !NetAppUtils.isSupportedVersion( node.getVersion().getGeneration(), node.getVersion().getMajor() ) ) {
					throw new NetAppVersionNotSupportedException();
				}
				if ( version == null ) {
					version = node.getVersion().getFull();
				}
				if ( model == null ) {
					model = node.getModel();
				}
			}

			pl.report( RefreshProgressStatus.VALIDATE_STORAGE_INFO.getPercent() );

			//2. Get Volumes
			final List<NetAppVolume> volumes = discoverVolumes( di, accessor );

			pl.report( RefreshProgressStatus.REFRESH_VOLUME.getPercent() );

			//3. Get LUNs
			discoverLuns( di, accessor );

			pl.report( RefreshProgressStatus.REFRESH_LUN.getPercent() );

			//4. Scan the Storage Mapping
			scanStorageMapping( di );

			pl.report( RefreshProgressStatus.END_VERIFY_CONTENT.getPercent() );

			// The volume count is the size of the synced list, so volumes skipped on excluded SVMs
			// and removed stale rows are not counted.
			di.setVolumeCount( volumes.size() ).setSnapshotCount( calculateSnapshotCount( volumes ) ).setModel( model ).setSystemVersion( version );
			gr.save( di );
		} catch ( final Throwable t ) {
			throw new NetAppDiscoveryServiceException( t );
		}
	}

	/**
	 * Sums the per-volume snapshot counts, e.g. 3, 0 and 5 give 8; an empty list gives 0.
	 */
	private int calculateSnapshotCount( final List<NetAppVolume> latestVolumes ) {
		return latestVolumes.stream()//
			.map( NetAppVolume::getSnapshotCount )//
			.mapToInt( Integer::intValue )//
			.sum();
	}

	/**
	 * Update the list of volumes (cached) for the discovery item, which will be useful for several purpose. The current volumes will be returned.
	 */
	List<NetAppVolume> discoverVolumes( final NetAppDiscoveryItem di, final NetAppApiAccessor accessor ) throws NetAppDiscoveryServiceException {
		try {
			alerter.l7info( Options.prefixedBy( di ), "netapp.services.volume.start", di.getName() );
			final List<NetAppVolumeDto> apiVolumes = accessor.getVolumes();
			alerter.l7info( Options.prefixedBy( di ), "netapp.services.volume.dump", di.getName(), apiVolumes.toString() );

			// Volumes on these SVMs are skipped; if the SVM lookup fails the set is empty and
			// nothing is skipped.
			final Set<String> excludedSvmUuids = resolveExcludedSvmUuids( di, accessor );
			final List<NetAppVolume> volumes = netAppVolumeService.getByDiscoveryItem( di );
			final Map<String, NetAppVolume> volumeMap = new HashMap<>();
			final List<Long> updatedList = new ArrayList<>();

			int excludedCount = 0;

			//Index the stored volumes by API id
			for ( final NetAppVolume volume : volumes ) {
				// Keyed by the API UUID; a stored volume is reused only when the API returns the
				// same UUID.
				volumeMap.put( volume.getApiVolumeId(), volume );
			}

			for ( final NetAppVolumeDto apiVolume : apiVolumes ) {
				// Excluded volumes never enter updatedList, so any stored copy of one is removed
				// as stale below.
				if ( NetAppUtils.isVolumeOnExcludedSvm( apiVolume, excludedSvmUuids ) ) {
					excludedCount++;
					continue;
				}

				String volumeId = apiVolume.getUuid();
				NetAppVolume volume = volumeMap.get( volumeId );

				//Create new if not existing in the database
				if ( volume == null ) {
					volume = new NetAppVolume();
				} else {
					// Records the database ids seen in this sync; any stored id missing from this
					// list is removed afterwards.
					updatedList.add( volume.getId() );
				}

				// Fetch API by default, but if the field is missed, query the SnapshotAPI API.
				Integer snapshotCount = apiVolume.getSnapshotCount();
				if ( snapshotCount == null ) {
					// One extra API call is made per volume whose listing lacks a snapshot count;
					// the count is then the size of the returned list.
					final List<NetAppDto> snapshots = accessor.getSnapshots( volumeId );
					snapshotCount = snapshots.size();
				}

				volume.setDiscoveryItem( di ).setName( apiVolume.getName() ).setApiVolumeId( volumeId ).setSnapshotCount( snapshotCount )
					.setState( apiVolume.getState() );

				//New volume
				if ( !ValidationUtils.isValidId( volume.getId() ) ) {
					// New volumes are appended to the stored list so that one save below writes
					// both updated and new rows.
					volumes.add( volume );
				}
			}

			//Update the list of removed volumes
			final List<Long> removeIds = new ArrayList<>();
			// E.g. stored A (id 1) and B (id 2), API returns A and C: updatedList is [1], C is
			// appended without an id, removeIds is [2], B is deleted and pruned, and A and C are
			// saved.
			for ( final NetAppVolume volume : volumes ) {
				if ( ValidationUtils.isValidId( volume.getId() ) && !updatedList.contains( volume.getId() ) ) {
					removeIds.add( volume.getId() );
				}
			}

			if ( !removeIds.isEmpty() ) {
				gr.remove( NetAppVolume.class, removeIds );
			}

			// The in-memory list is pruned of the same stale entries so that the save below does
			// not write deleted rows back.
			volumes.removeIf( staleVolume -> ( staleVolume.getId() != null ) && !updatedList.contains( staleVolume.getId() ) );
			gr.save( volumes );

			// Logs the API total, how many volumes were excluded and how many remain stored.
			alerter.l7info( Options.prefixedBy( di ), "netapp.services.volume.counts", di.getName(), apiVolumes.size(), excludedCount, volumes.size() );
			alerter.l7info( Options.prefixedBy( di ), "netapp.services.volume.end", di.getName(), volumes.toString() );

			return volumes;
		} catch ( Throwable t ) {
			throw new NetAppDiscoveryServiceException( t );
		}
	}

	private Set<String> resolveExcludedSvmUuids( final NetAppDiscoveryItem di, final NetAppApiAccessor accessor ) {
		try {
			// Any failure here, including a malformed SVM list, is downgraded to a warning so the
			// volume sync can continue.
			final List<NetAppSvmDto> svms = accessor.getSvms();
			final Set<String> excludedSvmUuids = NetAppUtils.collectDormantSyncDestinationSvmUuids( svms );

			alerter.l7info( Options.prefixedBy( di ), "netapp.services.svm.dump", di.getName(), svms.toString(), excludedSvmUuids.toString() );
			return excludedSvmUuids;
		} catch ( final Throwable t ) {
			//If the SVMs cannot be resolved, do not exclude any SVM.
			alerter.l7warn( Options.prefixedBy( di ), "netapp.services.svm.failed", di.getName(), Utils.getDescription( t ) );
			return Collections.emptySet();
		}
	}

	/**
	 * Update the list of LUN(s) (cached) for the discovery item, which will be useful for several purpose.
	 */
	private void discoverLuns( final NetAppDiscoveryItem di, final NetAppApiAccessor accessor ) throws NetAppDiscoveryServiceException {
		try {

			alerter.l7info( Options.prefixedBy( di ), "netapp.services.lun.start", di.getName() );
			final List<NetAppLunDto> apiLuns = accessor.getLuns();
			alerter.l7info( Options.prefixedBy( di ), "netapp.services.lun.dump", di.getName(), apiLuns.toString() );

			final List<NetAppLun> luns = netAppLunService.getByDiscoveryItem( di );
			final Map<String, NetAppLun> lunMap = new HashMap<>();
			final List<Long> updatedList = new ArrayList<>();

			//Index the stored LUN(s) by API id
			for ( final NetAppLun lun : luns ) {
				lunMap.put( lun.getApiLunId(), lun );
			}

			for ( final NetAppLunDto apiLun : apiLuns ) {
				String lunId = apiLun.getUuid();
				NetAppLun lun = lunMap.get( lunId );

				//Create new if not existing in the database
				if ( lun == null ) {
					lun = new NetAppLun();
				} else {
					// The id is recorded before the serial check, so a stored LUN whose API entry
					// now lacks a serial number is neither updated nor removed.
					updatedList.add( lun.getId() );
				}

				String serialNumber = apiLun.getSerialNumber();

				//Disregard any LUN(s) without serial number
				if ( serialNumber == null ) {
					// A LUN with no serial number that is not yet stored is never created.
					continue;
				}

				// The SVM UUID is read from the API LUN; the mapping operation works on these
				// saved LUN rows.
				lun.setDiscoveryItem( di ).setName( apiLun.getName() ).setApiLunId( lunId ).setSvmId( apiLun.getSvm().getUuid() )
					.setSerialNumber( serialNumber );

				//New LUN
				if ( !ValidationUtils.isValidId( lun.getId() ) ) {
					luns.add( lun );
				}
			}

			//Update the list of removed LUN(s)
			List<Long> removeIds = new ArrayList<>();
			for ( final NetAppLun lun : luns ) {
				if ( ValidationUtils.isValidId( lun.getId() ) && !updatedList.contains( lun.getId() ) ) {
					removeIds.add( lun.getId() );
				}
			}

			if ( !removeIds.isEmpty() ) {
				//Remove the mapping before removing the LUN
				lunAndDataStoreMappingOperation.removeByLunIds( removeIds );
				gr.remove( NetAppLun.class, removeIds );
			}

			//Drop the removed LUN(s) from the list
			luns.removeIf( staleLun -> ( staleLun.getId() != null ) && !updatedList.contains( staleLun.getId() ) );

			gr.save( luns );

			alerter.l7info( Options.prefixedBy( di ), "netapp.services.lun.end", di.getName(), luns.toString() );
		} catch ( Throwable t ) {
			throw new NetAppDiscoveryServiceException( t );
		}
	}

	/**
	 * Scan the vmware datastore mapping for LUN(s)
	 */
	private void scanStorageMapping( final NetAppDiscoveryItem di ) throws NetAppDiscoveryServiceException {
		// Delegates to the mapping operation, which is the same one that removes mappings for
		// deleted LUNs during the LUN sync.
		lunAndDataStoreMappingOperation.scanLunAndVmwareDatastoreMapping( di );
	}
}
