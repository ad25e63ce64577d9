/*
 * Exposes tape device management as remoting API methods guarded by permissions. The device,
 * cartridge and media pool lists and device info need the tape backup view permission, and every
 * other method needs the inventory edit permission. integration() chooses the library or drive
 * integration from the device type, and integrationOfCartridge() chooses it from the device that
 * holds a cartridge. create and update go straight to the library or drive service with a request
 * built by fill, then read the result back through the integration. Methods with a try block wrap
 * other failures in TapeDeviceManagementException.
 */
package com.company.product.services.tape.device.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagement;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.PhysicalTapeDevicesDto;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.facade.TapeDriveFacadeIntegration;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.facade.TapeLibraryFacadeIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.services.tape.pool.core.TapeMediaPoolService;
import com.company.product.services.tape.pool.core.call.CreateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The console's entry for tape devices: each call goes to the integration of the kind of device
 * (library or standalone drive); cartridge calls go to the kind of device holding the cartridge.
 */
@Service
@RemotingApiAction(TapeDeviceManagement.class)
public class TapeDeviceFacade implements TapeDeviceManagement {

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private TapeService tapeService;

	@Autowired
	private TapeCartridgeService tapeCartridgeService;

	@Autowired
	private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;

	@Autowired
	private TapeMediaPoolService tapeMediaPoolService;

	@Autowired
	private TapeDriveService tapeDriveService;

	@Autowired
	private TapeLibraryService tapeLibraryService;

	@Autowired
	private TapeDriveFacadeIntegration tapeDriveFacadeIntegration;

	@Autowired
	private TapeBackupService tapeBackupService;

	@Autowired
	private DtoHelperService dtoHelperService;

	@Autowired
	private TapeLibraryFacadeIntegration tapeLibraryFacadeIntegration;

	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public PhysicalTapeDevicesDto listPhysicalDevices(Long transporterId) throws TapeDeviceManagementException {
		// The transporter must exist. Its not-found exception passes through the first catch
		// unchanged, while any other failure, such as one from the plugin call, is wrapped.
		try {
			TransporterHost transporter = gr.get(TransporterHost.class, transporterId);
			if (transporter == null) {
				throw new TapeDeviceManagementException("transporter " + transporterId + " not found");
			}
			ListDevicesResponse response = tapeService.listPhysicalDevices(transporter);
			PhysicalTapeDevicesDto dto = new PhysicalTapeDevicesDto();
			// Either list may be null in the plugin response. Entries without an identifier are
			// skipped, since path and uuid come from it.
			if (response.getDrives() != null) {
				for (PluginTapeStandaloneDrive drive : response.getDrives()) {
					if (drive == null || drive.getIdentifier() == null) {
						continue;
					}
					// The device name joins vendor and model; see joinName.
					dto.getDrives().add(new PhysicalTapeStandaloneDriveInfoDto()
							.setPath(drive.getIdentifier().getPath())
							.setUuid(drive.getIdentifier().getUuid())
							.setSerialNumber(drive.getSerialNumber())
							.setDeviceName(joinName(drive.getVendor(), drive.getModel())));
				}
			}
			if (response.getLibraries() != null) {
				for (PluginTapeLibrary library : response.getLibraries()) {
					if (library == null || library.getIdentifier() == null) {
						continue;
					}
					List<PhysicalTapeLibraryDriveInfoDto> drives = new ArrayList<>();
					List<String> drivePaths = library.getIdentifier().getDrivePaths();
					if (drivePaths != null) {
						// A library drive's index is its position in the drive path list: paths
						// [p0, p1] give indexes 0 and 1.
						for (int i = 0; i < drivePaths.size(); i++) {
							drives.add(new PhysicalTapeLibraryDriveInfoDto().setPath(drivePaths.get(i)).setIndex(i));
						}
					}
					// Each library becomes one changer entry carrying its drive list, which is
					// empty when the plugin gives no drive paths.
					dto.getLibraries().add(new PhysicalTapeLibraryChangerInfoDto()
							.setPath(library.getIdentifier().getPath())
							.setUuid(library.getIdentifier().getUuid())
							.setSerialNumber(library.getSerialNumber())
							.setDeviceName(joinName(library.getVendor(), library.getModel()))
							.setDrives(drives));
				}
			}
			return dto;
		} catch (TapeDeviceManagementException e) {
			throw e;
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({"PERMISSION_VIEW_TAPE_BACKUP"})
	public List<TapeDeviceDto> getDevices(ApiConstants.TAPE_DEVICE_TYPE type) throws TapeDeviceManagementException {
		// Without a type, libraries come first, then standalone drives.
		if (type != null) {
			return integration(type).getDevices();
		}
		// Copied into a new list so adding the drives leaves the integration's list untouched.
		List<TapeDeviceDto> result = new ArrayList<>(tapeLibraryFacadeIntegration.getDevices());
		result.addAll(tapeDriveFacadeIntegration.getDevices());
		return result;
	}

	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({"PERMISSION_VIEW_TAPE_BACKUP"})
	public TapeDeviceDto getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		return integration(type).getDeviceInfo(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public TapeDeviceDto create(SaveTapeDeviceRequestDto request) throws TapeDeviceManagementException {
		try {
			TapeDevice device;
			// Only TAPE_LIBRARY goes to the library service, with the changer from the request.
			// Any other type, null included, creates a standalone drive, and integration() makes
			// the same choice when reading the result back.
			if (request.getType() == ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY) {
				device = tapeLibraryService.create(fill(new CreateTapeLibraryRequest().setChanger(request.getChanger()), request));
			} else {
				device = tapeDriveService.create(fill(new CreateTapeDriveRequest(), request));
			}
			// The DTO is read again by id after the service returns, so it reflects the device as
			// the service saved it.
			return integration(request.getType()).getDeviceInfo(device.getId());
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public TapeDeviceDto update(SaveTapeDeviceRequestDto request) throws TapeDeviceManagementException {
		try {
			TapeDevice device;
			if (request.getType() == ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY) {
				// Same choice of service as create; the request's id selects the device to update.
				device = tapeLibraryService.update(fill(new UpdateTapeLibraryRequest().setChanger(request.getChanger()), request));
			} else {
				device = tapeDriveService.update(fill(new UpdateTapeDriveRequest(), request));
			}
			return integration(request.getType()).getDeviceInfo(device.getId());
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void rollback(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		// This and the other plain delegating methods have no try block, so whatever the
		// integration throws reaches the caller as it is.
		integration(type).rollback(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void attach(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		integration(type).attach(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void detach(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		integration(type).detach(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void refresh(ApiConstants.TAPE_DEVICE_TYPE type, Long id, boolean isFullRefresh) throws TapeDeviceManagementException {
		integration(type).refresh(id, isFullRefresh);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException {
		// Libraries are refreshed before drives. If the library refresh throws, the exception
		// propagates and the drives are not refreshed.
		tapeLibraryFacadeIntegration.refreshAll(isFullRefresh);
		tapeDriveFacadeIntegration.refreshAll(isFullRefresh);
	}

	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public OperationCheckResponseDto canRemove(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		return integration(type).canRemove(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void remove(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException {
		integration(type).remove(id);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException {
		// The integration is chosen from the device holding the cartridge, so a cartridge outside
		// any device is refused before the call.
		integrationOfCartridge(cartridgeId).scanCartridge(cartridgeId);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE eraseType) throws TapeDeviceManagementException {
		integrationOfCartridge(cartridgeId).eraseCartridge(cartridgeId, eraseType);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public void changeSlot(Long cartridgeId, int toSlotIndex) throws TapeDeviceManagementException {
		// changeSlot is not part of the integration interface, so it always goes to the library
		// integration.
		tapeLibraryFacadeIntegration.changeSlot(cartridgeId, toSlotIndex);
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public OperationCheckResponseDto checkEraseCartridge(Long cartridgeId) throws TapeDeviceManagementException {
		try {
			// The blocking jobs from the backup check go into the DTO, and isCanErase decides
			// whether the erase can proceed.
			TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(cartridgeId);
			CheckEraseCartridgeResponse response = tapeBackupService.checkEraseCartridge(cartridge);
			return dtoHelperService.create(cartridge, response.getBlockingJobs(), null).setCanProceed(response.isCanErase());
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({"PERMISSION_VIEW_TAPE_BACKUP"})
	public List<TapeCartridgeDto> getCartridges(Long deviceId) throws TapeDeviceManagementException {
		try {
			List<TapeCartridgeDto> result = new ArrayList<>();
			// Each cartridge the service returns for the device is converted, in the service's
			// order.
			for (TapeCartridge cartridge : tapeCartridgeService.getByDevice(gr.get(TapeDevice.class, deviceId))) {
				result.add(tapeCartridgeDtoConverter.toDto(cartridge));
			}
			return result;
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_EDIT_CONFIGURATION_INVENTORY"})
	public Long createMediaPool(CreateTapeMediaPoolRequest request) throws TapeDeviceManagementException {
		try {
			// Only the new pool's id is returned.
			return tapeMediaPoolService.create(request).getId();
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Secured({"PERMISSION_VIEW_TAPE_BACKUP"})
	public List<TapeMediaPool> getMediaPools() throws TapeDeviceManagementException {
		// Returns the pool entities from the service directly, without conversion to DTOs.
		return tapeMediaPoolService.getAll();
	}

	/**
	 * Any type other than TAPE_LIBRARY, null included, selects the standalone drive integration.
	 */
	private TapeDeviceFacadeIntegration integration(ApiConstants.TAPE_DEVICE_TYPE type) {
		return type == ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY ? tapeLibraryFacadeIntegration : tapeDriveFacadeIntegration;
	}

	private TapeDeviceFacadeIntegration integrationOfCartridge(Long cartridgeId) throws TapeDeviceManagementException {
		try {
			TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(cartridgeId);
			// The device holding the cartridge decides: isLibrary picks the library integration,
			// and any other device gets the drive one. A cartridge held by no device is refused.
			TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
			if (device == null) {
				throw new TapeDeviceManagementException("tape cartridge " + cartridge.getName() + " is in no device");
			}
			return tapeService.isLibrary(device) ? tapeLibraryFacadeIntegration : tapeDriveFacadeIntegration;
		} catch (TapeDeviceManagementException e) {
			throw e;
		} catch (Throwable t) {
			throw new TapeDeviceManagementException(t);
		}
	}

	/**
	 * Generic, so each create or update request comes back as its own type, which lets library
	 * requests set their changer before filling. Compression is converted from the DTO value to
	 * TAPE_COMPRESSION, and block size is copied as given; for drives, applyDesiredValues later
	 * ignores values that are not positive.
	 */
	private static <T extends SaveTapeDeviceRequest> T fill(T target, SaveTapeDeviceRequestDto source) {
		target.setId(source.getId())
				.setName(source.getName())
				.setUuid(source.getUuid())
				.setPath(source.getPath())
				.setDeviceName(source.getDeviceName())
				.setTransporterId(source.getTransporterId())
				.setCompression(DtoHelperService.convertTo(TapeDevice.TAPE_COMPRESSION.class, source.getCompression()))
				.setBlockSize(source.getBlockSize())
				.setLocationId(source.getLocationId())
				.setMediaPoolId(source.getMediaPoolId())
				.setOfflineLocationId(source.getOfflineLocationId());
		return target;
	}

	private static String joinName(String vendor, String model) {
		// Missing parts count as empty and the result is trimmed: ("V", null) gives "V", and both
		// null give an empty string, which is returned as null.
		String name = ((vendor == null ? "" : vendor) + " " + (model == null ? "" : model)).trim();
		return name.isEmpty() ? null : name;
	}
}
