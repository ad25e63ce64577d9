/*
 * Removes a backup object's savepoints through the tenant's plugin repository service, then checks
 * which ones the repository still holds and raises or clears events to match. run chooses between
 * two paths. The federated path groups savepoints by the member repository that holds them and
 * runs the single-repository path once per member, merging the results. The single-repository path
 * marks the savepoints REMOVED, destroys them (or the whole backup on a federated member), reverts
 * the mark if that step throws, then re-reads the backup object to verify. Failures from members,
 * destroy calls and verification are merged through firstFailure into one reported
 * RepositoryCallResponse.
 */
package com.company.product.services.backup.discovery.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_STATE;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.backup.core.event.EventError232;
import com.company.product.services.backup.core.event.EventError404;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObject.REMOVE_ACTION;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.Savepoint.REMOVAL_STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.CollectionUtils.arl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DestroyBackupObjectSavepointsOperation {

	/**
	 * Used to reattach entities, load repositories by id and run the read closures in
	 * isRemoveAllSavepointOfFederatedRepoMember and toPluginType.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Used here only to set the REMOVED or NEUTRAL removal state of savepoint rows.
	 */
	@Autowired
	protected BackupObjectService backupObjectService;
	
	/* Alerters */
	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;

	/**
	 * Receives only the per-savepoint "services.bo.sp.lifecycle.removed" lines.
	 */
	@Autowired
	@Qualifier("AlerterBackupLifecycle")
	private Alerter alerterBackupLifecycle;

	/**
	 * Consulted only for BULK_REMOVE and MANUALLY removals, to put the logged user's name in event
	 * texts.
	 */
	@Autowired
	protected AuthenticationService authenticationService;

	@Setter
	private TenantLocal<RepositoryService> pluginRepositoryService;

	/**
	 * Outcome of the post-destroy read: nonDestroyed lists uuids the repository still reports,
	 * physicalBackupObjectAbsent is set when the read succeeded but returned no backup object, and
	 * verificationFailure is non-null only when the read itself failed.
	 */
	private record NonDestroyedCheckResult(List<String> nonDestroyed, boolean physicalBackupObjectAbsent,
			RepositoryCallResponse verificationFailure) {
	}

	/**
	 * Entry point: every Throwable from either path is logged as a removal failure and rethrown
	 * wrapped in BackupDiscoveryServiceException. The single-repository path logs its own failures
	 * first, so its errors are logged at both levels.
	 */
	public DestroyBackupObjectSavepointResponse run(
			BackupObject bo, List<Savepoint> savepoints, REMOVE_ACTION removeAction,
			ProgressListener pl)  throws BackupDiscoveryServiceException {
		
		try {
		
			// The repository is reattached before its federation flag is read.
			BackupRepository br = gr.reattach(bo.getRepository());
			if(br.isFederatedRepository()) {
				return destroyBackupObjectSavepointOfFederatedRepository(br,bo,savepoints,removeAction,pl);
			} else {
				return destroyBackupObjectSavepoint(br,bo,savepoints,removeAction,pl);
			}
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(bo),
					"services.backup.bos.removal.failed",
					Utils.getDescription(t)
			);
			throw new BackupDiscoveryServiceException(t);
		}
	}

	/**
	 * Chooses which failure to report: a null or successful candidate keeps {@code current}, a real failure
	 * outranks a cancellation, and otherwise a result naming a concrete cause outranks one that does not.
	 * Between equally specific results the current one is kept.
	 */
	static RepositoryCallResponse firstFailure(RepositoryCallResponse current, RepositoryCallResponse candidate) {
		// A null result is treated like OK, so such a candidate never replaces or becomes the
		// reported failure.
		if (candidate == null || candidate.getResult() == null || candidate.getResult() == REPOSITORY_RESULT.OK) {
			return current;
		}
		if (current == null) {
			return candidate;
		}
		// A real failure always outranks a mere cancellation, whichever one showed up first.
		if (isCancellation(current.getResult()) != isCancellation(candidate.getResult())) {
			// Example: current CALL_STOPPED and candidate OTHER returns OTHER; with the order
			// swapped, OTHER is still kept.
			return isCancellation(current.getResult()) ? candidate : current;
		}
		// Example: current METADATA_BACKUP_EXISTS and candidate OTHER both name no cause, so
		// current stays; a candidate outside the excluded set replaces an OTHER current.
		return namesACause(candidate.getResult()) && !namesACause(current.getResult()) ? candidate : current;
	}

	/**
	 * Whether {@code result} is a cancellation ({@code CALL_STOPPED} or {@code CALL_CANNOT_RESUME}).
	 */
	static boolean isCancellation(REPOSITORY_RESULT result) {
		return result == REPOSITORY_RESULT.CALL_STOPPED || result == REPOSITORY_RESULT.CALL_CANNOT_RESUME;
	}

	/**
	 * Whether {@code result} names a concrete cause, i.e. is none of {@code OK}, the generic {@code OTHER},
	 * a cancellation or {@code METADATA_BACKUP_EXISTS}.
	 */
	private static boolean namesACause(REPOSITORY_RESULT result) {
		// A null result counts as naming no cause.
		return result != null
				&& result != REPOSITORY_RESULT.OK
				&& result != REPOSITORY_RESULT.OTHER
				&& result != REPOSITORY_RESULT.CALL_STOPPED
				&& result != REPOSITORY_RESULT.CALL_CANNOT_RESUME
				&& result != REPOSITORY_RESULT.METADATA_BACKUP_EXISTS;
	}

	/**
	 * Each member's savepoints are handled by destroyBackupObjectSavepoint against that member,
	 * and the lists from all members are concatenated into one response.
	 */
	private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepointOfFederatedRepository(
			BackupRepository federatedRepository, BackupObject bo, List<Savepoint> savepoints,
			REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {
		
		try {
			
			alerter.l7info(prefixedBy(bo),
					"services.backup.fr.bos.removal.start",federatedRepository.getName());
			// LinkedHashMap keeps members in first-seen order. Example: savepoints on members 7,
			// 3, 7 give {7:[first, third], 3:[second]}, and member 7 is processed first.
			Map<Long,List<Savepoint>> removalMap = new LinkedHashMap<>();
			for(Savepoint sp : savepoints) {
				Long frmId = sp.getActualRepositoryId();
				if(!removalMap.containsKey(frmId)) {
					removalMap.put(frmId, new ArrayList<>());
				}
				removalMap.get(frmId).add(sp);
			}
			
			List<String> finalActuallyRemovedSavepointUuids = new ArrayList<>();
			List<Long> finalActuallyRemovedSavepointIds = new ArrayList<>();
			List<Long> repositoryIdsOfRemovedSavepoint = new ArrayList<>();
			List<Long> finalAlreadyAbsentSavepointIds = new ArrayList<>();
			// Member failure to report, chosen by firstFailure
			RepositoryCallResponse[] memberFailure = new RepositoryCallResponse[1];
			// Members run one after another. A failure returned in a member's response does not
			// stop later members, but a thrown exception does. It is wrapped in RuntimeException
			// to leave the lambda, which ends the loop, and the outer catch wraps it again, so no
			// response is returned for members already done.
			removalMap.forEach((repositoryMemberId,savepointList) -> {
				// The member repository is loaded by the id taken from the savepoints' actual
				// repository.
				BackupRepository frm = gr.get(BackupRepository.class, repositoryMemberId);
				try {
					alerter.l7info(prefixedBy(bo),
							"services.backup.fr.bos.removal.start.member", federatedRepository.getName(), frm.getName());
					DestroyBackupObjectSavepointResponse removalResult = destroyBackupObjectSavepoint(frm, bo, savepointList, removeAction, pl);
					finalActuallyRemovedSavepointUuids.addAll(removalResult.getActuallyRemovedSavepointUuids());
					finalActuallyRemovedSavepointIds.addAll(removalResult.getActuallyRemovedSavepointIds());
					finalAlreadyAbsentSavepointIds.addAll(removalResult.getAlreadyAbsentSavepointIds());
					// A member id is listed only when it actually removed at least one uuid,
					// unlike the single path, which always lists its repository.
					if (!removalResult.getActuallyRemovedSavepointUuids().isEmpty()) {
						repositoryIdsOfRemovedSavepoint.add(frm.getId());
					}
					memberFailure[0] = firstFailure(memberFailure[0], removalResult.getRepositoryFailure());
				} catch (BackupDiscoveryServiceException e) {
					throw new RuntimeException(e);
				}
			});

			// The merged failure is the one firstFailure chose across all members, or null when
			// every member succeeded.
			return new DestroyBackupObjectSavepointResponse(
					finalActuallyRemovedSavepointUuids, finalActuallyRemovedSavepointIds, repositoryIdsOfRemovedSavepoint)
					.setRepositoryFailure(memberFailure[0])
					.setAlreadyAbsentSavepointIds(finalAlreadyAbsentSavepointIds);
			
		} catch (Throwable t) {
			throw new BackupDiscoveryServiceException(t);
		}
		
	}
	
	private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoint(
			BackupRepository br, BackupObject bo, List<Savepoint> savepoints,REMOVE_ACTION removeAction, ProgressListener pl)  throws BackupDiscoveryServiceException {
		
		try {
			
			alerter.l7info(prefixedBy(bo),
					"services.backup.bos.removal.start");
			
			// The reattached backup object is used for every later name, uuid and savepoint lookup
			// in this method.
			bo = gr.reattach(bo);
			// Converted with useDesiredValues false; the same plugin repository object is used for
			// the destroy call, the verification read and every event's repository id.
			PluginBackupRepository pbr = toPluginType(br, false);
			// Keyed by uuid in input order. After verification it holds only uuids confirmed gone
			// from the repository.
			Map<String, SavepointDestroyInfo> savepointsToRemove = new LinkedHashMap<>(savepoints.size());
			// Groups all input rows by uuid so that alarm clearing later reaches every row sharing
			// a removed uuid.
			Map<String, List<Savepoint>> savepointMap = savepoints.stream().collect(Collectors.groupingBy(Savepoint::getUuid));

			// Reattached savepoints planned for removal, this can differ from the original list
			List<Savepoint> reattachedSavepointsToRemove = new ArrayList<>(savepoints.size());

			List<Savepoint> notExistingSavepoints = new ArrayList<>();
			// Uuids of input rows flagged inaccessible; they are reported as removed only for
			// SCHEDULE_RETENTION when verification did not fail.
			Set<String> inaccessibleSavepoints = savepoints.stream().filter(sp -> !sp.isAccessible()).map(Savepoint::getUuid).collect(Collectors.toSet());
			StringBuilder removalLog = new StringBuilder();

			// Rows that no longer reattach go to notExistingSavepoints and are reported as already
			// absent rather than sent to the repository.
			createDestroyInfo(bo, savepoints, savepointsToRemove, reattachedSavepointsToRemove, notExistingSavepoints, removalLog);

			String log = removalLog.toString();
			if (!log.isEmpty()) {
				alerter.l7info(prefixedBy(bo), "services.backup.bos.removal.planned.list", log);
			}
			
			// Becomes false only when the whole backup was destroyed on a federated member, since
			// there is then nothing left to verify.
			boolean checkRemovedSavepoint = true;
			boolean physicalBackupObjectAbsent = false;
			// Failure reported by the destroy call or the post-destroy verification, chosen by firstFailure
			RepositoryCallResponse repositoryFailure = null;
			try {
				// The REMOVED mark is set before any repository call and reverted below only when
				// a Throwable escapes. A failure result that is returned rather than thrown leaves
				// the mark in place.
				updateSavepointRemovalState(reattachedSavepointsToRemove, REMOVAL_STATE.REMOVED);

				// Example: the member holds 5 of this backup's savepoints. Removing 5 distinct
				// uuids destroys the whole backup there, while removing 3 sends a savepoint
				// destroy request.
				if (isRemoveAllSavepointOfFederatedRepoMember(br, bo, savepointsToRemove.size())) {
					alerter.l7info(prefixedBy(bo), "services.backup.fr.bos.removal.all.savepoint.of.member", bo.getName(), bo.getUuid(), br.getName());
					// An empty collection is passed, so no lifecycle lines are logged inside;
					// removal events for these rows come later from
					// createAlarmsForRemovedSavepoints.
					RepositoryCallResponse removeResponse = runDestroyBackupObjectOfFederatedRepositoryMember(br,bo, new ArrayList<>(), removeAction);
					if(removeResponse.isOneOf(REPOSITORY_RESULT.OK)) {
						// The whole backup is gone, so physicalBackupObjectAbsent is set and the
						// verification read is skipped.
						checkRemovedSavepoint = false;
						physicalBackupObjectAbsent = true;
					} else {
						repositoryFailure = removeResponse;
					}
				} else {
					// Passing null as current turns an OK or null-result response into null, so
					// repositoryFailure stays null on success.
					repositoryFailure = firstFailure(null,runSavepointDestroy(bo, pl, pbr, savepointsToRemove.values()));
				}
								
			} catch (Throwable t) {
				// Revert the removal state
				try {
					updateSavepointRemovalState(reattachedSavepointsToRemove, REMOVAL_STATE.NEUTRAL);
				} catch (Throwable t1) {
					alerter.error(t1);
				}
				// Rethrown after the revert attempt; the outer catch logs it and wraps it.
				throw t;
			}

			boolean verificationFailed = false;
			// Runs even when the destroy call reported a failure, so the verification result
			// decides which uuids count as removed.
			if(checkRemovedSavepoint) {
				NonDestroyedCheckResult checkResult = filterNonDestroyedSavepoints(bo,pbr,savepointsToRemove);
				// A failed read moves every planned uuid to nonDestroyed and empties
				// savepointsToRemove, so nothing is reported as removed from the repository.
				verificationFailed = checkResult.verificationFailure() != null;
				repositoryFailure = firstFailure(repositoryFailure,checkResult.verificationFailure());
				// Replaces the default false with what the verification read saw.
				physicalBackupObjectAbsent = checkResult.physicalBackupObjectAbsent();
				createAlarmsForNonDestroyedSavepoints(reattachedSavepointsToRemove, bo, pbr, removeAction, checkResult.nonDestroyed());
				// Drops rows whose uuid the repository still lists, so they are neither counted as
				// removed nor given removal events.
				reattachedSavepointsToRemove.removeIf(sp -> !savepointsToRemove.containsKey(sp.getUuid()));
			}

			List<String> notExistingSavepointsUuids = notExistingSavepoints.stream().map(Savepoint::getUuid).collect(Collectors.toList());
			// The success line is logged only when the verification read succeeded and at least
			// one savepoint was removed or already absent.
			if (!verificationFailed
					&& (!savepointsToRemove.isEmpty() || !notExistingSavepointsUuids.isEmpty())) {
				alerter.l7info(prefixedBy(bo),
						"services.backup.bos.removal.succeeded",
						bo.getName(),
						savepointsToRemove,
						notExistingSavepointsUuids
				);
			}
			// Clears the alarms of every row of the removed savepoints
			removeAlarmsForRemovedSavepoints(savepointsToRemove, pbr, savepointMap);

			// A set merges confirmed, already-absent and, for retention, inaccessible uuids.
			// Example: confirmed {a}, absent {b}, inaccessible {a,c} under SCHEDULE_RETENTION
			// gives {a,b,c}.
			Set<String> actuallyRemovedSavepointUuids = new HashSet<>(savepointsToRemove.keySet());
			actuallyRemovedSavepointUuids.addAll(notExistingSavepointsUuids);
			if (REMOVE_ACTION.SCHEDULE_RETENTION == removeAction && !verificationFailed) {
				actuallyRemovedSavepointUuids.addAll(inaccessibleSavepoints);
			}
			// Ids come from rows that survived verification plus rows that failed to reattach.
			// Inaccessible rows add no ids.
			List<Long> actuallyRemovedSavepointIds = reattachedSavepointsToRemove.stream().map(Savepoint::getId).collect(Collectors.toList());
			actuallyRemovedSavepointIds.addAll(notExistingSavepoints.stream().map(Savepoint::getId).toList());
			// Only rows in reattachedSavepointsToRemove get events, so already-absent savepoints are
			// counted as removed but raise no event.
			createAlarmsForRemovedSavepoints(reattachedSavepointsToRemove, actuallyRemovedSavepointIds, bo, pbr.getId(), removeAction);
			// Attach the repository to the failure if it does not carry one yet
			if (repositoryFailure != null && repositoryFailure.getBr() == null) {
				// The repository is attached to the failure only here, at member level, which lets
				// the federated caller's merged failure name the failing member.
				repositoryFailure.setBr(br);
			}
			// The repository id list always holds this repository, even when nothing was removed.
			return new DestroyBackupObjectSavepointResponse(
					new ArrayList<>(actuallyRemovedSavepointUuids), actuallyRemovedSavepointIds, arl(br.getId()))
					.setPhysicalBackupObjectAbsent(physicalBackupObjectAbsent)
					.setRepositoryFailure(repositoryFailure)
					.setAlreadyAbsentSavepointIds(notExistingSavepoints.stream().map(Savepoint::getId).toList());
		} catch (Throwable t) {
			alerter.l7error(prefixedBy(bo),
					"services.backup.bos.removal.failed",
					Utils.getDescription(t)
			);
			throw new BackupDiscoveryServiceException(t);
		}
	}

	/**
	 * Compares how many of the backup's savepoints sit on this member with the number of distinct
	 * uuids being removed. It returns false at once for a repository that is not a federated
	 * member.
	 */
	private boolean isRemoveAllSavepointOfFederatedRepoMember(final BackupRepository br, final BackupObject bo, final int totalRemovingSavepoint) throws Exception {
		if(!br.isFederatedRepositoryMember()) {
			return false;
		}
		// The count is taken on a freshly reattached backup object inside a read closure.
		return  gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public  <T extends Object> T  execute(){
				BackupObject backupObject = gr.reattach(bo);
				Boolean isRemoveAllSavepointOfFederatedRepoMember =	backupObject.getSavepoints().stream().filter(
						sp -> sp.getActualRepositoryId().equals(br.getId())
					).count() == totalRemovingSavepoint ;
				return (T)isRemoveAllSavepointOfFederatedRepoMember;
			}
		});
	}

	private void updateSavepointRemovalState(List<Savepoint> savepoints, REMOVAL_STATE state)
			throws BackupObjectServiceException {
		// An empty list skips the service call entirely.
		if (!savepoints.isEmpty()) {
			backupObjectService.setRemovalState(savepoints, state);
		}
	}

	/**
	 * Fills the four output arguments in input order. A null input element is only logged with the
	 * skip1 key and goes into no list.
	 */
	private void createDestroyInfo(BackupObject bo,
								   List<Savepoint> savepoints,
								   Map<String, SavepointDestroyInfo> savepointsToRemove,
								   List<Savepoint> reattachedSavepointsToRemove,
								   List<Savepoint> skippedSavepoints,
								   StringBuilder removalLog) {
		for (Savepoint sp : savepoints) {
			Savepoint spRemoval = gr.reattach(sp);
			if (null == spRemoval) {
				if (sp != null) {
					alerter.l7info(prefixedBy(bo),
							"services.backup.bos.removal.skip",
							sp.getName(),
							sp.getUuid(),
							sp.getCreated(),
							sp.getCheckState(),
							sp.getId()
					);
					skippedSavepoints.add(sp);
				} else {
					alerter.l7info(prefixedBy(bo),
							"services.backup.bos.removal.skip1"
					);
				}
				continue;
			}
			// The check state is passed to the plugin with each destroy entry.
			SAVEPOINT_STATE checkState = toPluginType(spRemoval.getCheckState());
			// Keyed by uuid: rows sharing a uuid collapse into one destroy entry and the last
			// check state wins, while reattachedSavepointsToRemove keeps every row.
			savepointsToRemove.put(spRemoval.getUuid(), new SavepointDestroyInfo(spRemoval.getUuid(), checkState));
			reattachedSavepointsToRemove.add(spRemoval);
			removalLog.append(
					Lang.get("services.backup.bos.removal.planned",
							spRemoval.getName(),
							spRemoval.getUuid(),
							spRemoval.getCreated(),
							spRemoval.getCheckState(),
							spRemoval.getId()
					)
			);
		}
	}

	/**
	 * Sends one destroy request for all entries and converts the plugin response with
	 * handlePluginCallResult. Any non-OK result is logged as an error and still returned to the
	 * caller.
	 */
	private RepositoryCallResponse runSavepointDestroy(BackupObject bo, ProgressListener pl, PluginBackupRepository pbr, Collection<SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {

		// Each plugin progress value is divided by 100 before being forwarded, and the stop
		// callback polls pl.isStopped, which lets the plugin stop mid-call.
		com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i/100);
		com.company.product.api.plugin.misc.progress.StopCheckCallback pluginStop = pl::isStopped;
		
		// Send destroy command to repository
		DestroyBackupSavepointsRequest destroyRequest =
				new DestroyBackupSavepointsRequest(
						pbr, pluginPl, pluginStop, bo.getUuid(), new ArrayList<>(removedMap));
		RepositoryResponse repoResponse =
				this.pluginRepositoryService.get().destroyBackupSavepoints(
						destroyRequest, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));

		// Issue journals alarms after destroy is complete
		alerter.l7info(prefixedBy(bo),
				"services.backup.bos.removal.start2", String.valueOf(repoResponse));
		RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
		if (response.getResult() != REPOSITORY_RESULT.OK) {
			alerter.l7error(prefixedBy(bo),
					"services.backup.bos.removal.failed", String.valueOf(response.getResult()));
		}
		return response;
	}

	/**
	 * Destroys the whole backup object, identified by its uuid, on the member. Lifecycle lines for
	 * removedMap are logged only on OK, and the closing event is INFO on OK and WARNING otherwise.
	 */
	private RepositoryCallResponse runDestroyBackupObjectOfFederatedRepositoryMember(BackupRepository br, BackupObject bo,
			Collection<SavepointDestroyInfo> removedMap, REMOVE_ACTION removeAction) throws Exception {

		String uuid = bo.getUuid();

		alerter.l7info(prefixedBy(br),
				"services.backup.bo.removal.start",
				bo.getName(),
				uuid
		);

		PluginBackupRepository pbr = toPluginType(br, false);
		// Send destroy command to repository
		RepositoryResponse repoResponse =
				this.pluginRepositoryService.get().destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));

		// Issue journals alarms after destroy is complete
		alerter.l7info(prefixedBy(br),
				"services.backup.bo.removal.start2", uuid, String.valueOf(repoResponse));
		RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
		if (response.getResult() == REPOSITORY_RESULT.OK) {
			removedMap
			.forEach(savepointDestroyInfo -> {
				alerterBackupLifecycle.l7info(prefixedBy(bo),
						"services.bo.sp.lifecycle.removed",
						savepointDestroyInfo.getUuid(), bo.getUuid(), removeAction);
			});
		}
		alerter.l7(
				response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
				prefixedBy(br),
				response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed",
				uuid,
				response
		);
		return response;
	}

	/**
	 * Mutates removedMap. Example: planned {a,b,c} with the repository still listing b gives
	 * nonDestroyed [b] and leaves {a,c}. A failed read moves every key to nonDestroyed and clears
	 * the map, while a successful read with no object leaves it untouched.
	 */
	private NonDestroyedCheckResult filterNonDestroyedSavepoints(BackupObject bo,
			PluginBackupRepository pbr, Map<String, SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {
		GetBackupObjectResponse repoResponse = this.pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);
		List<String> nonDestroyed = new ArrayList<>();
		boolean physicalBackupObjectAbsent = false;
		alerter.l7info(prefixedBy(bo),
				"services.backup.bos.removal.start3", String.valueOf(repoResponse));
		// The savepoint scan runs only when the read succeeded and returned an object.
		if (repoResponse.isSuccess() && repoResponse.getBackupObject() != null) {
			for (AbstractPluginSavepoint sp : repoResponse.getBackupObject().getSavepoints()) {
				if (removedMap.containsKey(sp.getUuid())) {
					nonDestroyed.add(sp.getUuid());
					removedMap.remove(sp.getUuid());
				}
			}
		}
		RepositoryCallResponse verificationFailure = null;
		if (!repoResponse.isSuccess()) {
			nonDestroyed.addAll(removedMap.keySet());
			removedMap.clear();
			RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
			verificationFailure = response;
			alerter.l7error(prefixedBy(bo),
					"services.backup.bos.removal.failed2", String.valueOf(response.getResult()));
		} else if (repoResponse.getBackupObject() == null) {
			physicalBackupObjectAbsent = true;
			alerter.l7info(prefixedBy(bo),
					"services.backup.bos.removal.bo.absent");
		}
		return new NonDestroyedCheckResult(nonDestroyed, physicalBackupObjectAbsent, verificationFailure);
	}

	/**
	 * Reattaches the repository and converts it inside a read closure, so the conversion runs
	 * within that read.
	 */
	public PluginBackupRepository toPluginType(
			final BackupRepository br,
			final boolean useDesiredValues
	) throws Exception {
		return (PluginBackupRepository)
				gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public  <T extends Object> T  execute(){
						BackupRepository reattachedBr = gr.reattach(br);
						return (T) PluginDtoHelperService.toPluginType(gr, reattachedBr, useDesiredValues);
					}
				});
	}

	/**
	 * VERIFIED and CORRUPTED map across, every other state becomes NEUTRAL, and a null state
	 * throws NullPointerException from the switch.
	 */
	private SAVEPOINT_STATE toPluginType(com.company.product.services.savepoint.core.model.Savepoint.CHECK_STATE originalCheckState) {
		SAVEPOINT_STATE checkState;
		switch (originalCheckState) {
		case VERIFIED:
			checkState = SAVEPOINT_STATE.VERIFIED;
			break;
		case CORRUPTED:
			checkState = SAVEPOINT_STATE.CORRUPTED;
			break;
		default:
			checkState = SAVEPOINT_STATE.NEUTRAL;
			break;
		}
		return checkState;
	}

	/**
	 * Raises one EventError232 warning per row whose uuid the repository still holds. It names the
	 * system unless the action is BULK_REMOVE or MANUALLY, which name the logged user.
	 */
	private void createAlarmsForNonDestroyedSavepoints(List<Savepoint> originalSavepoints, BackupObject bo,
			PluginBackupRepository pluginBackupRepository, REMOVE_ACTION removeAction, List<String> nonDestroyed)
			throws AuthenticationServiceException, EventServiceException {
		if (CollectionUtils.isNotNullAndNotEmpty(originalSavepoints)) {
			List<Savepoint> notRemovedSavepoints = originalSavepoints
					.stream()
					.filter(s -> nonDestroyed.contains(s.getUuid()))
					.toList();
			String initiatedBy = REMOVE_ACTION.BULK_REMOVE != removeAction && REMOVE_ACTION.MANUALLY != removeAction ?
					Lang.get("notification.error232.by.system")
					: Lang.get("notification.error232.by.user", authenticationService.getLoggedUser().getName());

			Long pluginRepoId = pluginBackupRepository.getId();
			for (Savepoint sp : notRemovedSavepoints) {
				Long savepointId = sp.getId();
				// When an undismissed EventError232 already exists for this repository and
				// savepoint, their alarms are cleared before the new warning is raised.
				if (alerter.existNotDismissed(savepointId, pluginRepoId, EventError232.class)) {
					alerter.clearAlarmsByLRParam(pluginRepoId, savepointId);
				}
				String timestamp = RenderingUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3());
				alerter.alarmWarning(
						EventConstants.SOURCE.BACKUP,
						new EventError232(pluginRepoId, sp.getId(), bo.getName(), timestamp, initiatedBy));
			}
		}
	}

	/**
	 * For each row whose id was counted as removed, raises an EventError404 info event and logs a
	 * lifecycle line. It returns early when either list is null or empty.
	 */
	private void createAlarmsForRemovedSavepoints(List<Savepoint> originalSavepoints, List<Long> actuallyRemovedSavepointIds, BackupObject bo, Long pluginRepoId, REMOVE_ACTION removeAction)
			throws AuthenticationServiceException {
		if (CollectionUtils.isNullOrEmpty(originalSavepoints) || CollectionUtils.isNullOrEmpty(actuallyRemovedSavepointIds)) {
			return;
		}
		com.company.product.services.i18n.keys.I18nKey initiatedBy = REMOVE_ACTION.BULK_REMOVE != removeAction && REMOVE_ACTION.MANUALLY != removeAction ?
				Lang.toKey("notification.error404.by.system")
				: Lang.toKey("notification.error404.by.user", authenticationService.getLoggedUser().getName());

		List<Savepoint> removedSavepointList = originalSavepoints
				.stream()
				.filter(sp -> actuallyRemovedSavepointIds.contains(sp.getId()))
				.toList();
		for (Savepoint sp : removedSavepointList) {
			alerter.eventInfo(
					EventConstants.SOURCE.BACKUP,
					new EventError404(pluginRepoId, sp.getId()
							, bo.getName()
							, Lang.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3(),
									LocaleUtils.getTimestampFormat3En())
							, initiatedBy));
			alerterBackupLifecycle.l7info(prefixedBy(bo),
					"services.bo.sp.lifecycle.removed",
					sp.getUuid(), bo.getUuid(), removeAction);
		}
	}

	/**
	 * Clears alarms by repository id and savepoint id for every input row sharing a
	 * confirmed-removed uuid. Uuids with no matching input row are skipped.
	 */
	private void removeAlarmsForRemovedSavepoints(Map<String, SavepointDestroyInfo> savepointsToRemove, PluginBackupRepository pluginBackupRepository,
			Map<String, List<Savepoint>> savepointMap) {
		if (savepointsToRemove == null || savepointsToRemove.isEmpty()) {
			return;
		}

		savepointsToRemove.forEach((s, value) -> {
			List<Savepoint> dupRows = savepointMap.get(value.getUuid());
			if (dupRows == null) {
				return;
			}
			for (Savepoint sp : dupRows) {
				alerter.removeAlarmsByLRParam(pluginBackupRepository.getId(), sp.getId());
			}
		});
	}

}
