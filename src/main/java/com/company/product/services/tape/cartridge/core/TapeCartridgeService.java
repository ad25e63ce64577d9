package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the tape cartridges in the database in line with what the devices report and with what
 * the operations and jobs do to them: where a cartridge is, its status, its contents and the
 * backups written on it.
 */
@Service
public class TapeCartridgeService {

	/**
	 * Statuses left behind by an operation on the cartridge that did not finish.
	 */
	private static final List<TapeCartridge.TAPE_CARTRIDGE_STATUS> BUSY_STATUSES = List.of(
			TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING,
			TapeCartridge.TAPE_CARTRIDGE_STATUS.READING, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING,
			TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING, TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING);

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	@Autowired
	private LockService lockService;

	@Autowired
	private OperationService operationService;

	@Autowired
	@Lazy
	private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

	// ==========================================================================================
	// Finders
	// ==========================================================================================

	/**
	 * The cartridge with the id; throws when there is none.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getExistingCartridge(Long id) throws TapeCartridgeServiceException {
		TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
		if (cartridge == null) {
			throw new TapeCartridgeServiceException(Lang.get("services.tape.cartridge.not.found", String.valueOf(id)));
		}
		return cartridge;
	}

	/**
	 * The cartridge whose identity is the uuid; null for a null uuid or when none has it. An
	 * online cartridge wins over offline ones.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getByUuid(String uuid) {
		if (StringUtils.isEmpty(uuid)) {
			return null;
		}
		return preferOnline(gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
				TapeCartridge.UUID_FIELD, uuid));
	}

	/**
	 * The cartridge with the barcode; null for an empty barcode or when none has it. An online
	 * cartridge wins over offline ones.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getByBarcode(String barcode) throws TapeCartridgeServiceException {
		try {
			if (StringUtils.isEmpty(barcode)) {
				return null;
			}
			return preferOnline(gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
					TapeCartridge.BARCODE_FIELD, barcode));
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	private TapeCartridge preferOnline(List<TapeCartridge> cartridges) {
		if (cartridges == null || cartridges.isEmpty()) {
			return null;
		}
		for (TapeCartridge cartridge : cartridges) {
			if (cartridge.isOnline()) {
				return cartridge;
			}
		}
		return cartridges.get(0);
	}

	/**
	 * Cartridges in a device that carry the uuid.
	 */
	@Transactional(readOnly = true)
	public List<TapeCartridge> getOnlineCartridgesByUuid(String uuid) {
		List<TapeCartridge> result = new ArrayList<>();
		for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
				TapeCartridge.UUID_FIELD, uuid)) {
			if (cartridge.isOnline()) {
				result.add(cartridge);
			}
		}
		return result;
	}

	/**
	 * Cartridges in a device other than excludeDevice that carry the barcode.
	 */
	@Transactional(readOnly = true)
	public List<TapeCartridge> getOnlineCartridgesByBarcode(String barcode, TapeDevice excludeDevice) {
		List<TapeCartridge> result = new ArrayList<>();
		for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
				TapeCartridge.BARCODE_FIELD, barcode)) {
			if (!cartridge.isOnline()) {
				continue;
			}
			if (excludeDevice != null && cartridge.getDevice() != null
					&& excludeDevice.getId().equals(cartridge.getDevice().getId())) {
				continue;
			}
			result.add(cartridge);
		}
		return result;
	}

	/**
	 * Cartridges assigned to the device.
	 */
	@Transactional(readOnly = true)
	public List<TapeCartridge> getByDevice(TapeDevice device) throws TapeCartridgeServiceException {
		try {
			return gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"), TapeCartridge.DEVICE_FIELD, device);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * The cartridge of a device holding exactly one, null otherwise.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getOnlyOneByDevice(TapeDevice device) throws TapeCartridgeServiceException {
		List<TapeCartridge> cartridges = getByDevice(device);
		return cartridges.size() == 1 ? cartridges.get(0) : null;
	}

	@Transactional(readOnly = true)
	public int countCartridges(TapeDevice device) throws TapeCartridgeServiceException {
		try {
			Integer count = gr.getInstanceCount(TapeCartridge.class, null, TapeCartridge.DEVICE_FIELD, device);
			return count == null ? 0 : count;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public int countCartridges(TapeMediaPool mediaPool) throws TapeCartridgeServiceException {
		try {
			Integer count = gr.getInstanceCount(TapeCartridge.class, null, TapeCartridge.MEDIA_POOL_FIELD, mediaPool);
			return count == null ? 0 : count;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * The cartridge in the drive: the one a library drive holds, or the online cartridge assigned
	 * to a standalone drive.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getInsertedCartridgeInDrive(Drive drive) throws TapeCartridgeServiceException {
		try {
			if (drive == null) {
				return null;
			}
			if (drive instanceof TapeLibraryDrive) {
				TapeLibraryDrive local = gr.reattach((TapeLibraryDrive) drive);
				return local == null ? null : local.getInsertedCartridge();
			}
			for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, Restriction.desc("id"),
					TapeCartridge.DEVICE_FIELD, drive)) {
				if (cartridge.isOnline()) {
					return cartridge;
				}
			}
			return null;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public TapeCartridge getInsertedCartridgeInSlot(TapeLibrarySlot slot) throws TapeCartridgeServiceException {
		try {
			TapeLibrarySlot local = gr.reattach(slot);
			return local == null ? null : local.getInsertedCartridge();
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Cartridges holding backups of the backup object, in the order they were written.
	 */
	@Transactional(readOnly = true)
	public Set<TapeCartridge> getListByBo(BackupObject bo) {
		Set<TapeCartridge> result = new LinkedHashSet<>();
		for (TapeBackup tapeBackup : getTapeBackupsByBo(bo)) {
			result.add(tapeBackup.getTapeCartridge());
		}
		return result;
	}

	/**
	 * The cartridge the backup object was last written to; null when it has none on tape.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getLastCartridgeByBo(BackupObject bo) {
		List<TapeBackup> tapeBackups = getTapeBackupsByBo(bo);
		return tapeBackups.isEmpty() ? null : tapeBackups.get(tapeBackups.size() - 1).getTapeCartridge();
	}

	private List<TapeBackup> getTapeBackupsByBo(BackupObject bo) {
		if (bo == null || bo.getId() == null) {
			return Collections.emptyList();
		}
		return gr.getMultipleByAttribute(TapeBackup.class,
				Restriction.withAlias(TapeBackup.FIELD_SAVEPOINT).thenAsc("id"),
				TapeBackup.FIELD_SAVEPOINT + "." + Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId());
	}

	/**
	 * The cartridge holding the first part of the savepoint.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getFirstCartridgeBySavepoint(Savepoint savepoint) {
		Savepoint local = gr.reattach(savepoint);
		if (local == null) {
			return null;
		}
		LinkedList<TapeBackup> parts = local.getLinkedTapeBackups();
		return parts.isEmpty() ? null : parts.getFirst().getTapeCartridge();
	}

	/**
	 * The cartridge that continues the given one: its previous uuid is the given cartridge's uuid.
	 */
	@Transactional(readOnly = true)
	public TapeCartridge getNextCartridge(TapeCartridge cartridge) {
		TapeCartridge local = gr.reattach(cartridge);
		if (local == null || StringUtils.isEmpty(local.getUuid())) {
			return null;
		}
		List<TapeCartridge> next = gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
				"previousUuid", local.getUuid());
		return preferOnline(next);
	}

	/**
	 * Identity of the cartridge as the plugin knows it.
	 */
	public PluginTapeCartridgeIdentifier getPluginTapeCartridgeIdentifier(TapeCartridge cartridge) {
		return new PluginTapeCartridgeIdentifier(cartridge.getUuid(), cartridge.getPreviousUuid(), cartridge.getBarcode());
	}

	/**
	 * A cartridge can be recognised again when it has a uuid or a barcode.
	 */
	public boolean canIdentify(TapeCartridge cartridge) {
		return cartridge != null && (!StringUtils.isEmpty(cartridge.getUuid()) || !StringUtils.isEmpty(cartridge.getBarcode()));
	}

	/**
	 * Whether a cartridge of the device was left in the status of an operation that did not
	 * finish, so the device must be discovered again.
	 */
	@Transactional(readOnly = true)
	public boolean needToRefresh(TapeDevice device) throws TapeCartridgeServiceException {
		for (TapeCartridge cartridge : getByDevice(device)) {
			if (BUSY_STATUSES.contains(cartridge.getStatus())) {
				return true;
			}
		}
		return false;
	}

	// ==========================================================================================
	// Locks and operations
	// ==========================================================================================

	/**
	 * Locks the cartridge exclusively; throws when the lock is not granted.
	 */
	public LockContainer lockExclusiveAndExceptionIfNotGranted(TapeCartridge cartridge, LockOwner lockOwner,
			LockingConstants.LOCK_REASON lockReason, boolean bindToThread) throws TapeCartridgeServiceException {
		LockContainer locks = lockService.lock(Collections.singletonList(
				LockRequest.exclusive(cartridge, lockOwner, bindToThread, lockReason)), null);
		if (locks == null || !locks.granted()) {
			lockService.unlock(locks);
			throw new TapeCartridgeServiceException(Lang.get("services.tape.lock.cartridge.not.granted"));
		}
		return locks;
	}

	/**
	 * Stops the scan running on the cartridge with the vid, if any.
	 */
	public void stopScanCartridge(String cartridgeVid, Object reason) {
		Operation operation = operationService.getUnique(cartridgeVid);
		if (operation == null) {
			alerter.l7info("services.tape.cartridge.scan.stop.none", cartridgeVid);
			return;
		}
		alerter.l7info("services.tape.cartridge.scan.stop", cartridgeVid, String.valueOf(reason));
		operation.stop(reason);
	}

	// ==========================================================================================
	// Updates
	// ==========================================================================================

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateStatus(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS status) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			if (local.getStatus() != status) {
				alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.status.change", local.getStatus(), status);
				local.setStatus(status).setUpdated(DatetimeUtils.getCurrentDatetime());
				local = gr.saveAndFlush(local);
			}
			return local;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * After a failed operation: the cartridge is back online (unless offline) with the given
	 * health.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateOnFailedAction(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			if (local.isOnline()) {
				local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
			}
			local.setStateInfo(stateInfo).setUpdated(DatetimeUtils.getCurrentDatetime());
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * After a failed move the cartridge stays where the device last reported it, marked with an
	 * error.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateOnFailedMove(TapeCartridge cartridge) throws TapeCartridgeServiceException {
		return updateOnFailedAction(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR);
	}

	/**
	 * After a failed initialization; a write-protected cartridge becomes read only.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateOnFailedInitialize(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo,
			boolean writeProtected) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setStateInfo(stateInfo)
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			if (writeProtected) {
				local.setType(TapeCartridge.TAPE_CARTRIDGE_TYPE.READ_ONLY);
			}
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * After a cartridge was given a new identity: it is empty, writable with the block size of the
	 * device, and the backups recorded on it are gone.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateOnSucceededInitialize(TapeCartridge cartridge, String uuid, String previousUuid, Integer blockSize)
			throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			removeTapeBackups(local);
			local.setUuid(uuid)
					.setPreviousUuid(previousUuid)
					.setBlockSize(blockSize)
					.setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY)
					.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE)
					.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
					.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
					.setMarkedAsFree(false)
					.setLastWritten(null)
					.setOverwritableAfter(null)
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			if (local.getCapacity() != null) {
				local.setFreeSpace(local.getCapacity());
			}
			alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.initialized", uuid, previousUuid);
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * After the cartridge was erased: empty, available, with no backups recorded on it.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge eraseCartridge(TapeCartridge cartridge) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			removeTapeBackups(local);
			local.setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY)
					.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE)
					.setMarkedAsFree(false)
					.setLastWritten(null)
					.setOverwritableAfter(null)
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			if (local.getCapacity() != null) {
				local.setFreeSpace(local.getCapacity());
			}
			alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.erased", local.toShortString());
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * The backup object with the uuid, or a new one (kept on tape only, in no repository) built
	 * from what the tape tells about it.
	 */
	private BackupObject findOrCreateTapeBackupObject(AbstractPluginBackupObject pbo) {
		BackupObject bo = gr.getSingleByAttribute(BackupObject.class, Restriction.asc("id").max(1), BackupObject.FIELD_UUID, pbo.getUuid());
		if (bo != null) {
			return bo;
		}
		bo = new BackupObject()
				.setUuid(pbo.getUuid())
				.setName(pbo.getName() != null ? pbo.getName() : pbo.getUuid())
				.setHvType(CommonConstants.HvType.valueOf(String.valueOf(pbo.getHypervisor())))
				.setSourceType(BackupObject.SOURCE_TYPE.valueOf(String.valueOf(pbo.getSourceType())))
				.setIsChild(false)
				.setIsVmTemplate(false)
				.setStats(new BackupObjectStats());
		bo.setCondition(Hierarchical.CONDITION.NORMAL);
		bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
		return gr.saveAndFlush(bo);
	}

	private void removeTapeBackups(TapeCartridge cartridge) {
		List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, null, TapeBackup.FIELD_TAPE_CARTRIDGE, cartridge);
		if (!tapeBackups.isEmpty()) {
			alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.backups.removed", tapeBackups.size());
			gr.remove(tapeBackups);
		}
	}

	/**
	 * Sets or clears the write protection of the cartridge.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void updateProtect(Long cartridgeId, boolean protect) throws TapeCartridgeServiceException {
		try {
			TapeCartridge cartridge = getExistingCartridge(cartridgeId);
			if (cartridge.isCleaningCartridge()) {
				return;
			}
			cartridge.setType(protect ? TapeCartridge.TAPE_CARTRIDGE_TYPE.READ_ONLY : TapeCartridge.TAPE_CARTRIDGE_TYPE.RW);
			gr.saveAndFlush(cartridge);
		} catch (TapeCartridgeServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * After a scan: the header the drive read and the backups found on the cartridge. Every
	 * savepoint found is recorded as a part on the cartridge; savepoints the product does not know
	 * (written by another installation) are added with their backup object first. The cartridge
	 * is marked as holding backups when any is on it.
	 *
	 * @param scanned false when the cartridge could not be scanned (no identity); only its status
	 *                is reset then
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updateOnScanFinished(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge,
			List<? extends AbstractPluginBackupObject> backupObjects, boolean scanned) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setUpdated(DatetimeUtils.getCurrentDatetime());
			if (pluginCartridge != null) {
				if (pluginCartridge.getCapacity() != null) {
					local.setCapacity(pluginCartridge.getCapacity());
				}
				if (pluginCartridge.getFreeSpace() != null) {
					local.setFreeSpace(pluginCartridge.getFreeSpace());
				}
				if (pluginCartridge.getContent() != null) {
					local.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()));
				}
			}
			if (scanned) {
				int linked = 0;
				int imported = 0;
				if (backupObjects != null) {
					for (AbstractPluginBackupObject pbo : backupObjects) {
						if (pbo.getSavepoints() == null || pbo.getSavepoints().isEmpty()) {
							continue;
						}
						BackupObject bo = null;
						for (AbstractPluginSavepoint psp : pbo.getSavepoints()) {
							Savepoint savepoint = gr.getSingleByAttribute(Savepoint.class, Restriction.asc("id").max(1),
									Savepoint.FIELD_UUID, psp.getUuid());
							if (savepoint == null) {
								// A backup written by another installation: it is added with the
								// savepoint read from the tape.
								if (bo == null) {
									bo = findOrCreateTapeBackupObject(pbo);
								}
								savepoint = createOrUpdateSavepointOperation.create(bo, psp);
								savepoint.setBackupObjectSavepointId(bo.getId());
								bo.getSavepoints().add(savepoint);
								bo = gr.save(bo);
								savepoint = gr.getSingleByAttribute(Savepoint.class, Restriction.asc("id").max(1),
										Savepoint.FIELD_UUID, psp.getUuid());
								imported++;
								alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.scan.savepoint.imported", psp.getUuid(), pbo.getUuid());
							}
							TapeBackup tapeBackup = gr.getSingleByAttribute(TapeBackup.class, Restriction.asc("id").max(1),
									TapeBackup.FIELD_SAVEPOINT, savepoint, TapeBackup.FIELD_TAPE_CARTRIDGE, local);
							if (tapeBackup == null) {
								tapeBackup = new TapeBackup().setSavepoint(savepoint).setTapeCartridge(local);
							}
							gr.save(tapeBackup
									.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
									.setLast(psp.getLast())
									.setConsumedSize(psp.getConsumedSize())
									.setCheckState(Savepoint.CHECK_STATE.NEUTRAL));
							linked++;
						}
					}
				}
				boolean hasBackups = gr.exists(TapeBackup.class, TapeBackup.FIELD_TAPE_CARTRIDGE, local);
				if (hasBackups) {
					local.setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED).setState(TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP);
				} else if (pluginCartridge != null && pluginCartridge.getContent() == TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY) {
					local.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE);
				}
				local.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
				alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.scan.result", linked, imported);
			}
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Moves the cartridge from the slot into the drive; with updatePreviousContainer the slot is
	 * kept as the place to put it back to.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge loadCartridge(TapeCartridge cartridge, TapeLibrarySlot fromSlot, TapeLibraryDrive toDrive,
			boolean updatePreviousContainer) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			TapeLibrarySlot slot = gr.reattach(fromSlot);
			TapeLibraryDrive drive = gr.reattach(toDrive);
			if (slot != null && slot.getInsertedCartridge() != null && slot.getInsertedCartridge().getId().equals(local.getId())) {
				slot.setInsertedCartridge(null);
				gr.saveAndFlush(slot);
			}
			drive.setInsertedCartridge(local);
			gr.saveAndFlush(drive);
			if (updatePreviousContainer && slot != null) {
				local.setPreviousContainerVid(InventoryTypeService.toVid(slot));
			}
			local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setDevice(drive.getLibrary())
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Moves the cartridge from the drive into the slot; the drive is kept as the container it was
	 * last seen in.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge unloadCartridge(TapeCartridge cartridge, TapeLibraryDrive fromDrive, TapeLibrarySlot toSlot)
			throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			TapeLibraryDrive drive = gr.reattach(fromDrive);
			TapeLibrarySlot slot = gr.reattach(toSlot);
			if (drive != null && drive.getInsertedCartridge() != null && drive.getInsertedCartridge().getId().equals(local.getId())) {
				drive.setInsertedCartridge(null);
				gr.saveAndFlush(drive);
			}
			slot.setInsertedCartridge(local);
			gr.saveAndFlush(slot);
			if (drive != null) {
				local.setPreviousContainerVid(InventoryTypeService.toVid(drive));
			}
			local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setDevice(slot.getLibrary())
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Records the drive or slot the cartridge was last seen in.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public TapeCartridge updatePreviousContainer(TapeCartridge cartridge, TapeLibraryCartridgeContainer container) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			if (local == null || container == null) {
				return local;
			}
			local.setPreviousContainerVid(InventoryTypeService.toVid(container));
			return gr.saveAndFlush(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Takes the cartridge out of every library drive and slot recorded as holding it.
	 */
	@Transactional(readOnly = false)
	public void ejectCartridgeOutContainer(TapeCartridge cartridge) throws TapeCartridgeServiceException {
		try {
			for (TapeLibraryDrive drive : gr.getMultipleByAttribute(TapeLibraryDrive.class, null,
					TapeLibraryDrive.INSERTED_CARTRIDGE_FIELD, cartridge)) {
				drive.setInsertedCartridge(null);
				gr.save(drive);
			}
			for (TapeLibrarySlot slot : gr.getMultipleByAttribute(TapeLibrarySlot.class, null,
					TapeLibrarySlot.INSERTED_CARTRIDGE_FIELD, cartridge)) {
				slot.setInsertedCartridge(null);
				gr.save(slot);
			}
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * The cartridge left its device: it is offline, kept at the offline location when one is
	 * given.
	 */
	@Transactional(readOnly = false)
	public TapeCartridge markCartridgeAsOffline(TapeCartridge cartridge, TapeLocation offlineLocation) throws TapeCartridgeServiceException {
		try {
			TapeCartridge local = gr.reattach(cartridge);
			if (local == null) {
				return null;
			}
			ejectCartridgeOutContainer(local);
			local.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE)
					.setDevice(null)
					.setUpdated(DatetimeUtils.getCurrentDatetime());
			if (offlineLocation != null) {
				local.setLocation(offlineLocation);
			}
			alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.offline", local.toShortString(),
					offlineLocation == null ? "" : offlineLocation.getName());
			return gr.save(local);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	@Transactional(readOnly = false)
	public void markCartridgesAsOffline(Collection<TapeCartridge> cartridges, TapeLocation offlineLocation) throws TapeCartridgeServiceException {
		if (cartridges == null) {
			return;
		}
		for (TapeCartridge cartridge : cartridges) {
			markCartridgeAsOffline(cartridge, offlineLocation);
		}
	}

	/**
	 * A cartridge that can be recognised again goes offline, any other one is removed.
	 */
	@Transactional(readOnly = false)
	public void removeOrMarkAsOffline(TapeCartridge cartridge, TapeLocation offlineLocation) throws TapeCartridgeServiceException {
		if (cartridge == null) {
			return;
		}
		if (canIdentify(cartridge)) {
			markCartridgeAsOffline(cartridge, offlineLocation);
		} else {
			removeCartridges(Collections.singletonList(cartridge), offlineLocation);
		}
	}

	/**
	 * Removes the cartridges; one that holds backups is kept offline instead, so its backups stay
	 * listed.
	 */
	@Transactional(readOnly = false)
	public void removeCartridges(Collection<TapeCartridge> cartridges, TapeLocation offlineLocation) throws TapeCartridgeServiceException {
		if (cartridges == null) {
			return;
		}
		try {
			for (TapeCartridge cartridge : cartridges) {
				TapeCartridge local = gr.reattach(cartridge);
				if (local == null) {
					continue;
				}
				if (gr.exists(TapeBackup.class, TapeBackup.FIELD_TAPE_CARTRIDGE, local)) {
					markCartridgeAsOffline(local, offlineLocation);
					continue;
				}
				ejectCartridgeOutContainer(local);
				alerter.l7info(Options.prefixedBy(local), "services.tape.cartridge.removed", local.toShortString());
				gr.remove(local);
			}
		} catch (TapeCartridgeServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Removes the cartridges of a device whose adding failed.
	 */
	@Transactional(readOnly = false)
	public void removeCartridges(TapeDevice device) throws TapeCartridgeServiceException {
		TapeDevice local = gr.reattach(device);
		if (local == null) {
			return;
		}
		removeCartridges(getByDevice(local), local.getDefaultOfflineLocation());
	}

	/**
	 * The device was detached or removed: its cartridges go offline at its default offline
	 * location, those that cannot be recognised again are removed.
	 */
	@Transactional(readOnly = false)
	public void updateCartridgesOnDeviceDetachedOrRemoved(TapeDevice device) throws TapeCartridgeServiceException {
		TapeDevice local = gr.reattach(device);
		if (local == null) {
			return;
		}
		TapeLocation offlineLocation = local.getDefaultOfflineLocation();
		for (TapeCartridge cartridge : getByDevice(local)) {
			removeOrMarkAsOffline(cartridge, offlineLocation);
		}
	}

	/**
	 * Logs the online cartridges that hold backups of this product the product has not read yet
	 * (written by another installation), so the user knows to scan them.
	 */
	@Transactional(readOnly = true)
	public void checkUnscannedCartridges() throws TapeCartridgeServiceException {
		try {
			for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
					"contents", TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED,
					"state", TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD)) {
				if (cartridge.isOnline() && !gr.exists(TapeBackup.class, TapeBackup.FIELD_TAPE_CARTRIDGE, cartridge)) {
					alerter.l7warn(Options.prefixedBy(cartridge), "services.tape.cartridge.unscanned", cartridge.toShortString());
				}
			}
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Cartridges left online without a device (their device was removed under them) are set
	 * offline.
	 */
	@Transactional(readOnly = false)
	public void resolveNonDeviceRef() {
		for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"),
				TapeCartridge.DEVICE_FIELD, null)) {
			if (!cartridge.isOnline()) {
				continue;
			}
			try {
				markCartridgeAsOffline(cartridge, null);
			} catch (TapeCartridgeServiceException e) {
				alerter.error(e);
			}
		}
	}

	/**
	 * Whether a cartridge scan holds the lock.
	 */
	public static boolean isLockedByTapeScanning(LockedStatus lockedStatus) {
		return lockedStatus != null && lockedStatus.getLockReasons() != null
				&& lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE);
	}
}
