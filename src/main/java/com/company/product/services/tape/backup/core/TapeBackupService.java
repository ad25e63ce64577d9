package com.company.product.services.tape.backup.core;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.dao.TapeBackupDao;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backups stored on tape: the savepoint parts (tape backups) on cartridges, whether a savepoint is
 * whole on tape, and the chains of savepoints an incremental savepoint needs.
 */
@Service
public class TapeBackupService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	@Autowired
	private TapeBackupDao tapeBackupDao;

	@Autowired
	private JobService jobService;

	/**
	 * The backup object with the id; null when there is none.
	 */
	@Transactional(readOnly = true)
	public BackupObject getExistingBo(Long boId) {
		return boId == null ? null : gr.get(BackupObject.class, boId);
	}

	/**
	 * Whether all parts of the savepoint are on tape: it has a complete chain of parts ending in
	 * a last part.
	 */
	public boolean isFullySavepoint(Savepoint savepoint) {
		return !savepoint.getLinkedTapeBackups().isEmpty();
	}

	/**
	 * Whether the backup object has at least one savepoint whole on tape.
	 */
	@Transactional(readOnly = true)
	public boolean hasCompleteSavepoint(BackupObject bo) {
		BackupObject local = gr.reattach(bo);
		for (Savepoint sp : local.getSavepoints()) {
			if (!sp.getTapeBackups().isEmpty() && isFullySavepoint(sp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether every tape backup of the backup object is a part of a savepoint whose other parts
	 * are missing, so no savepoint of it can be told from the tape alone.
	 */
	@Transactional(readOnly = true)
	public boolean containOnlyUnknownSavepoint(BackupObject bo) {
		BackupObject local = gr.reattach(bo);
		boolean anyTapeBackup = false;
		for (Savepoint sp : local.getSavepoints()) {
			if (sp.getTapeBackups().isEmpty()) {
				continue;
			}
			anyTapeBackup = true;
			if (isFullySavepoint(sp)) {
				return false;
			}
		}
		return anyTapeBackup;
	}

	/**
	 * Why savepoints of the backup object cannot be recovered from tape: some part is not found on
	 * its cartridge, or some part is corrupted; null when all are fine.
	 */
	@Transactional(readOnly = true)
	public String getBrokenSavepointReason(BackupObject bo) {
		BackupObject local = gr.reattach(bo);
		boolean inaccessible = false;
		boolean corrupted = false;
		for (Savepoint sp : local.getSavepoints()) {
			for (TapeBackup tapeBackup : sp.getTapeBackups()) {
				inaccessible |= tapeBackup.isInaccessible();
				corrupted |= tapeBackup.isCorrupted();
			}
			if (!sp.getTapeBackups().isEmpty() && !isFullySavepoint(sp)) {
				corrupted = true;
			}
		}
		if (inaccessible) {
			return Lang.get("services.tape.backup.savepoint.inaccessible");
		}
		if (corrupted) {
			return Lang.get("services.tape.backup.savepoint.corrupted");
		}
		return null;
	}

	/**
	 * The savepoints an incremental savepoint builds on, oldest (the full one) first, without the
	 * savepoint itself. The chain is followed through the previous uuid of each savepoint.
	 */
	@Transactional(readOnly = true)
	public List<Savepoint> getParentSavepoints(Savepoint child) {
		LinkedList<Savepoint> parents = new LinkedList<>();
		Set<String> seen = new HashSet<>();
		Savepoint current = gr.reattach(child);
		seen.add(current.getUuid());
		while (current.getType() == Savepoint.TYPE.INCREMENTAL && current.getPreviousUuid() != null) {
			Savepoint previous = gr.getSingleByAttribute(Savepoint.class, null, Savepoint.FIELD_UUID, current.getPreviousUuid());
			if (previous == null || !seen.add(previous.getUuid())) {
				alerter.l7warn(Options.prefixedBy(child), "services.tape.backup.chain.broken", current.getPreviousUuid());
				break;
			}
			parents.addFirst(previous);
			current = previous;
		}
		return new ArrayList<>(parents);
	}

	/**
	 * The savepoints needed to recover the selected one: the full savepoint, the incrementals
	 * after it and the selected savepoint last.
	 */
	@Transactional(readOnly = true)
	public List<Savepoint> getChainFullIncSavepoints(Savepoint selected) {
		List<Savepoint> chain = getParentSavepoints(selected);
		chain.add(gr.reattach(selected));
		if (chain.get(0).getType() != Savepoint.TYPE.FULL) {
			alerter.l7warn(Options.prefixedBy(selected), "services.tape.backup.chain.no.full", selected.getUuid());
		}
		return chain;
	}

	/**
	 * Whether the cartridge can be erased or marked free: not while a job uses a backup kept on it
	 * (those jobs block it); a cartridge without backups has nothing to mark free.
	 */
	@Transactional(readOnly = true)
	public CheckEraseCartridgeResponse checkEraseCartridge(TapeCartridge cartridge) throws TapeBackupServiceException {
		try {
			if (tapeBackupDao.getItemCountOnCartridge(cartridge.getId()).getSavepointCount() == 0) {
				return new CheckEraseCartridgeResponse(true, false, new ArrayList<>());
			}
			List<String> vids = new ArrayList<>();
			for (TapeBackup tapeBackup : gr.getMultipleByAttribute(TapeBackup.class, null, TapeBackup.FIELD_TAPE_CARTRIDGE, cartridge)) {
				vids.add(InventoryTypeService.toVid(tapeBackup.getSavepoint()));
				vids.add(InventoryTypeService.toVid(getExistingBo(tapeBackup.getSavepoint().getBackupObjectSavepointId())));
			}
			List<Job> jobs = jobService.getDependentJobs(new GetDependentJobsRequest().setVidList(vids).setFilter(Job.FILTER_TYPE.SOURCES)).getBlockingJobs();
			return new CheckEraseCartridgeResponse(jobs.isEmpty(), jobs.isEmpty(), jobs);
		} catch (Throwable t) {
			throw new TapeBackupServiceException(t);
		}
	}

	/**
	 * Sets the check state of every tape backup on the cartridge (e.g. NOT_FOUND when the
	 * cartridge turns out to be another one).
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void updateTapeBackupStateInTapeCartridge(TapeCartridge cartridge, Savepoint.CHECK_STATE checkState) throws TapeBackupServiceException {
		try {
			List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, null, TapeBackup.FIELD_TAPE_CARTRIDGE, cartridge);
			for (TapeBackup tapeBackup : tapeBackups) {
				gr.save(tapeBackup.setCheckState(checkState));
			}
			alerter.l7info(Options.prefixedBy(cartridge), "services.tape.backup.state.updated", tapeBackups.size(), checkState);
		} catch (Throwable t) {
			throw new TapeBackupServiceException(t);
		}
	}
}
