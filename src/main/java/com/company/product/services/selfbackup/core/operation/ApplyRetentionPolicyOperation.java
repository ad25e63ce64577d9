package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.operations.ApplySelfBackupRetentionOperation;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that enforces the self-backup retention count on each target repository.
 */
@Component
public class ApplyRetentionPolicyOperation extends AbstractOperation {
	
	@Autowired
	private BackupService backupService;
	
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	
	private static final String APPLY_RETENTION_POLICY_VID = "self_backup_apply_retention_policy-1";

	public void run(ApplyRetentionPolicyRequest request) throws SelfBackupServiceException {
		Operation operation = null;
		try {
			ProgressListener pl = getProgressListener();

			operation = new ApplySelfBackupRetentionOperation(Lang.get("selfbackup.operation.apply.retention.name"), pl);
			// A second retention run while this one is registered fails with
			// DuplicateOperationException, which is rethrown as SelfBackupServiceException.
			operationService.registerUnique(APPLY_RETENTION_POLICY_VID, operation);

			// Remove old Savepoint
			removeOldSavepoints(request.getTargets(), operation);
		} catch (DuplicateOperationException e) {
			throw new SelfBackupServiceException(e);
		} finally {
			operationService.unregister(operation);
		}
	}
	
	/**
	 * Delete old Savepoints to keep only N of the most recent Savepoints per Backup Object.
	 */
	private void removeOldSavepoints(@N List<BackupRepository> brList, Operation operation) throws SelfBackupServiceException {
		try {
			SelfBackupOptions selfBackupOptions = selfBackupService.getSelfBackupOptions();
			int maxSpCount = selfBackupOptions.getRetention();
			
			// Load BackupObject and its Savepoints
			if (brList == null) {
				brList = selfBackupService.getSelfBackupTargets();
			}
			brList = gr.reattach(brList);
			if (!brList.isEmpty()) {
				alerter.l7info("selfbackup.retention.policy.apply", CommonUtils.toNamesString(brList), maxSpCount);
			}
			for (BackupRepository br : brList) {
				// The stop flag is checked once per repository, so the repository in progress
				// always finishes first.
				if (operation.isStopped()) {
					return;
				}
				
				// Discover backup repository
				backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(br));
				
				List<BackupObject> boList = backupService.getSelfBackupObject(br);
				if (boList.isEmpty()) {
					continue;
				}
				
				// Get savepoints
				final List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class,
						null, new Object[] {"backupObjectSavepointId", boList.get(0).getId()});
				final int savepointCount = savepoints.size();
				
				// Check count
				if (savepointCount > maxSpCount && savepointCount > 1) {
					List<DateTime> allTimestamps = new ArrayList<>(savepoints.size());
					for (Savepoint sp : savepoints) {
						allTimestamps.add(sp.getCreated());
					}
					// Current repository time.
					DateTime expirationDatetime = br.isImmutableObjectLockSupported() ? 
							backupRepositoryService.getRepositoryTime(br) : new DateTime();
					Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(savepoints.size());
					for (Savepoint sp : savepoints) {
						// Savepoints that share a creation time collapse into one map entry; a
						// protected one is preferred, so it decides protection for all of them.
						Savepoint prev = timestampSavepointMap.get(sp.getCreated());
						if (prev == null || (sp.getProtectedPolicy() != null && sp.isSavepointProtected(expirationDatetime))) {
							timestampSavepointMap.put(sp.getCreated(), sp);
						}
					}

					// Determine which savepoints to keep
					Set<DateTime> survivors = determineSurvivors(timestampSavepointMap, maxSpCount, expirationDatetime);
					
					// removeAll drops every occurrence, so duplicate timestamps either all stay or
					// all go.
					allTimestamps.removeAll(survivors);
					
					// Remove all irrelevant savepoints
					if (!allTimestamps.isEmpty()) {
						Set<DateTime> toRemoveTimestampSet = new HashSet<>(allTimestamps);
						List<Savepoint> toRemove = new ArrayList<>(allTimestamps.size());
						// The loop iterates savepoints, not the set, so every savepoint carrying a
						// doomed timestamp is removed.
						for (Savepoint sp : savepoints) {
							if (toRemoveTimestampSet.contains(sp.getCreated())) {
								toRemove.add(sp);
							}
						}
						
						alerter.l7info("selfbackup.remove.old.savepoint.progress", toRemove.size(),
								Arrays.toString(CommonUtils.extractUuids(toRemove).keySet().toArray()));
						RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.OLD_SAVEPOINT)
								.setBo(boList.get(0)).setSpList(toRemove);
						backupService.removeBackupObjectSavepoints(removeRequest);
					}
				}
			}
		} catch (Exception e) {
			throw new SelfBackupServiceException(e);
		}
	}
	
	/**
	 * Determine Savepoints to be kept. Protected Savepoints are kept in addition to the
	 * "maxSavepointCount" most recent ones. <br><br>
	 * Logic: <br>
	 * - take all timestamps and sort them by time stamp by asc<br>
	 * - last savepoint should be kept anyway<br>
	 * - count number of timestamps. If timestamps_count <= maxSavepointCount no deletions
	 * should be performed. Just add all found timestamps into survivals list. <br>
	 * - find <timestamps_count> - <maxSavepointCount> Savepoints. For these Savepoints check if it is protected.
	 * If protected than keep it in survivals set. Otherwise delete it.<br>
	 * 
	 * @param maxSavepointCount maximum count of Savepoints to keep.
	 * @param expirationDatetime for account for protected Savepoints.
	 * @return survivals {@link DateTime} survivals set.
	 */
	private Set<DateTime> determineSurvivors(Map<DateTime, Savepoint> timestampSavepointMap, 
			int maxSavepointCount, DateTime expirationDatetime) {
		// The caller guarantees at least two entries, so get(savepointCount - 1) never runs on an
		// empty list.
		List<DateTime> candidates = new ArrayList<>(timestampSavepointMap.keySet());
		Collections.sort(candidates);
		int savepointCount = candidates.size();
		Set<DateTime> survivors = new HashSet<>();
		
		// last Savepoint should always be kept
		survivors.add(candidates.get(savepointCount - 1));
		if (maxSavepointCount >= savepointCount) { // no deletions should be performed
			survivors.addAll(candidates);
		} else {
			// Example: 5 savepoints with retention 2 give index 3. The oldest 3 are kept only if
			// protected, and the newest 2 are always kept. With retention 0 the tail is empty and
			// only the newest survives, through the earlier add.
			int index = savepointCount - maxSavepointCount;
			List<DateTime> preLastSavepointList = candidates.subList(0, index);
			
			// if Savepoint is protected keep it
			preLastSavepointList.forEach(s -> {
				Savepoint sp = timestampSavepointMap.get(s);
				if (sp.getProtectedPolicy() != null && sp.isSavepointProtected(expirationDatetime)) {
					survivors.add(s);
				}
			});
			
			// keep maxSavepointCount most recent Savepoints
			List<DateTime> lastSavepointList = candidates.subList(index, savepointCount);
			survivors.addAll(lastSavepointList);
		}
		
		return survivors;
	}
	
}
