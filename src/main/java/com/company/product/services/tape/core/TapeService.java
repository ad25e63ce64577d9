package com.company.product.services.tape.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveJobServiceIntegration;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Questions about tape devices that do not depend on the kind of device: which device holds a
 * cartridge, where a cartridge is, whether a device is busy, which job integration drives it.
 */
@Service
public class TapeService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	@Autowired
	private LockService lockService;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private PluginService pluginService;

	@Autowired
	@Lazy
	private TapeLibraryJobServiceIntegration tapeLibraryJobServiceIntegration;

	@Autowired
	@Lazy
	private TapeDriveJobServiceIntegration tapeDriveJobServiceIntegration;

	/**
	 * Number of tape devices (libraries and standalone drives).
	 */
	@Transactional(readOnly = true)
	public int countDevices() throws TapeServiceException {
		try {
			Integer count = gr.getInstanceCount(TapeDevice.class);
			return count == null ? 0 : count;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Devices whose default media pool is the given one.
	 */
	@Transactional(readOnly = true)
	public List<TapeDevice> getByMediaPool(TapeMediaPool mediaPool) throws TapeServiceException {
		try {
			return gr.getMultipleByAttribute(TapeDevice.class, Restriction.asc("id"),
					TapeDevice.DEFAULT_MEDIA_POOL_FIELD, mediaPool);
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * Whether the storage is a device (library or standalone drive) rather than a media pool.
	 */
	public boolean isDevice(TargetTapeBackupStorage storage) {
		return storage instanceof TapeDevice;
	}

	public boolean isLibrary(TapeDevice device) {
		return device instanceof TapeLibrary;
	}

	/**
	 * The device holding the cartridge (the library of a slot or drive, or the standalone drive),
	 * null for an offline cartridge.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceByAssignedCartridge(TapeCartridge cartridge) throws TapeServiceException {
		try {
			if (cartridge == null) {
				return null;
			}
			TapeCartridge local = gr.reattach(cartridge);
			return local == null ? null : local.getDevice();
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * The device holding the last cartridge the savepoint was written to.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceBySavepointId(Long savepointId) throws TapeServiceException {
		try {
			List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class,
					Restriction.withAlias(TapeBackup.FIELD_SAVEPOINT).thenDesc("id"),
					TapeBackup.FIELD_SAVEPOINT + ".id", savepointId);
			for (TapeBackup tapeBackup : tapeBackups) {
				if (tapeBackup.getTapeCartridge() != null && tapeBackup.getTapeCartridge().getDevice() != null) {
					return tapeBackup.getTapeCartridge().getDevice();
				}
			}
			return null;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * The drive or slot a cartridge is in: a library drive or slot holding it, else the standalone
	 * drive it is assigned to; null when the cartridge is in no device.
	 */
	@Transactional(readOnly = true)
	public TapeCartridgeContainer getCartridgeCurrentLocation(TapeCartridge cartridge) throws TapeServiceException {
		try {
			TapeLibraryDrive libraryDrive = gr.getSingleByAttribute(TapeLibraryDrive.class, null,
					TapeLibraryDrive.INSERTED_CARTRIDGE_FIELD, cartridge, TapeLibraryDrive.DESIRED_FIELD, false);
			if (libraryDrive != null) {
				return libraryDrive;
			}
			TapeLibrarySlot slot = gr.getSingleByAttribute(TapeLibrarySlot.class, null,
					TapeLibrarySlot.INSERTED_CARTRIDGE_FIELD, cartridge, TapeLibrarySlot.DESIRED_FIELD, false);
			if (slot != null) {
				return slot;
			}
			TapeCartridge local = gr.reattach(cartridge);
			if (local != null && local.getDevice() instanceof TapeDrive) {
				return (TapeDrive) local.getDevice();
			}
			return null;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * The device a container belongs to: the library of a library drive or slot, or the
	 * standalone drive itself.
	 */
	@Transactional(readOnly = true)
	public TapeDevice getTapeDeviceFromContainer(TapeCartridgeContainer container) {
		if (container == null) {
			return null;
		}
		if (container instanceof TapeDevice) {
			return gr.reattach((TapeDevice) container);
		}
		if (container instanceof TapeLibraryCartridgeContainer) {
			TapeLibraryCartridgeContainer local = gr.reattach((TapeLibraryCartridgeContainer) container);
			return local == null ? null : gr.reattach(local.getLibrary());
		}
		return null;
	}

	/**
	 * The localized kind of a container: drive, slot or mail slot of a library, or standalone drive.
	 */
	public String getl7TapeCartridgeContainerType(TapeCartridgeContainer container) {
		if (container instanceof TapeLibraryDrive) {
			return Lang.get("common.type.tapelibrarydrive");
		}
		if (container instanceof TapeLibrarySlot) {
			TapeLibrarySlot slot = (TapeLibrarySlot) container;
			return TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType() ? Lang.get("common.type.tapelibrarymailslot")
					: Lang.get("common.type.tapelibraryslot");
		}
		return Lang.get("common.type.tapestandalonedrive");
	}

	/**
	 * The localized kind of a device.
	 */
	public String getl7DeviceType(TapeDevice device) {
		return isLibrary(device) ? Lang.get("common.type.tapelibrary") : Lang.get("common.type.tapestandalonedrive");
	}

	/**
	 * The reasons of the exclusive locks held on the item, joined by commas ("" when none).
	 */
	public String getLockedExclusiveReason(Identifiable item) {
		LockedStatus status = lockService.getLockedStatus(item);
		if (status == null || !status.isExclusive() || status.getLockReasons() == null) {
			return "";
		}
		return status.getLockReasons().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * The lock reason a tape device is held under while the job runs.
	 */
	public LockingConstants.LOCK_REASON getLockReason(Job job) {
		if (job == null || job.getType() == null) {
			return LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE;
		}
		switch (job.getType()) {
			case RECOVERY_VMS_FROM_TAPE:
				return LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
			case RECOVERY_BACKUPS_FROM_TAPE:
				return LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
			case BACKUP_COPY:
				return LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
			default:
				return LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
		}
	}

	/**
	 * Whether the device is being discovered or refreshed: its status is UPDATING or it is locked
	 * for a discovery or refresh.
	 */
	@Transactional(readOnly = true)
	public boolean isRefreshing(TapeDevice device) {
		TapeDevice local = gr.reattach(device);
		if (local != null && local.getStateInfo() != null && StateInfo.STATUS.UPDATING == local.getStateInfo().getStatus()) {
			return true;
		}
		LockedStatus status = lockService.getLockedStatus(device);
		if (status == null || status.getLockReasons() == null) {
			return false;
		}
		Collection<LockingConstants.LOCK_REASON> reasons = status.getLockReasons();
		return reasons.contains(LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE)
				|| reasons.contains(LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE)
				|| reasons.contains(LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE);
	}

	/**
	 * Whether the device was edited in a way that a refresh with its current values cannot
	 * follow: a change is pending and it touches the transporter, path or device identity.
	 */
	@Transactional(readOnly = true)
	public boolean isConfigChangedOnRefresh(Long deviceId) {
		TapeDevice device = gr.get(TapeDevice.class, deviceId);
		if (device == null || device.getStateInfo() == null || device.getStateInfo().getChangeStatus() == null) {
			return false;
		}
		return device.getStateInfo().getChangeStatus().hasChanges() && device.areCriticalChanges();
	}

	/**
	 * Stores the progress of the operation running on the device.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void setProgress(TapeDevice device, int progress) throws TapeServiceException {
		try {
			TapeDevice local = gr.reattach(device);
			if (local == null || local.getStateInfo() == null) {
				return;
			}
			if (local.getStateInfo().getProgress() == null || local.getStateInfo().getProgress() != progress) {
				local.getStateInfo().setProgress(progress);
				gr.saveAndFlush(local.getStateInfo());
			}
		} catch (Throwable t) {
			alerter.l7warn(Options.prefixedBy(device), "services.tape.device.progress.failed", String.valueOf(t.getMessage()));
			throw new TapeServiceException(t);
		}
	}

	/**
	 * The tape hardware the transporter sees: standalone drives, and library changers with their
	 * drives.
	 */
	public ListDevicesResponse listPhysicalDevices(TransporterHost transporter) throws TapeServiceException {
		try {
			UniversalPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
					new PluginLogServiceImpl(alerter, alerterDump));
			if (plugin == null) {
				throw new TapeServiceException(Lang.get("services.tape.plugin.not.available"));
			}
			ListDevicesResponse response = plugin.getTapeService().listDevices(
					new ListDevicesRequest(PluginDtoHelperService.toPluginType(gr, transporter)));
			alerter.l7info(Options.prefixedBy(transporter), "services.tape.devices.listed",
					response.getDrives() == null ? 0 : response.getDrives().size(),
					response.getLibraries() == null ? 0 : response.getLibraries().size());
			return response;
		} catch (TapeServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new TapeServiceException(t);
		}
	}

	/**
	 * The job integration of the kind of device.
	 */
	public TapeDeviceJobServiceIntegration getTapeDeviceJobServiceIntegration(TapeDevice device) {
		return isLibrary(device) ? tapeLibraryJobServiceIntegration : tapeDriveJobServiceIntegration;
	}
}
