package com.company.product.api.services.tape.device;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.dto.PhysicalTapeDevicesDto;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;

import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.tape.pool.core.call.CreateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import java.util.List;

/**
 * Managing tape devices (libraries and standalone drives) from the console: find the hardware a
 * transporter sees, add and edit devices, attach, detach, refresh and remove them, and scan or
 * erase their cartridges.
 */
public interface TapeDeviceManagement {

	PhysicalTapeDevicesDto listPhysicalDevices(Long transporterId) throws TapeDeviceManagementException;

	/**
	 * The devices of the type; all devices when the type is null.
	 */
	List<TapeDeviceDto> getDevices(ApiConstants.TAPE_DEVICE_TYPE type) throws TapeDeviceManagementException;

	TapeDeviceDto getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	TapeDeviceDto create(SaveTapeDeviceRequestDto request) throws TapeDeviceManagementException;

	TapeDeviceDto update(SaveTapeDeviceRequestDto request) throws TapeDeviceManagementException;

	void rollback(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	void attach(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	void detach(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	void refresh(ApiConstants.TAPE_DEVICE_TYPE type, Long id, boolean isFullRefresh) throws TapeDeviceManagementException;

	void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException;

	OperationCheckResponseDto canRemove(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	void remove(ApiConstants.TAPE_DEVICE_TYPE type, Long id) throws TapeDeviceManagementException;

	/**
	 * Scans the cartridge for the backups on it, in the device that holds it.
	 */
	void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException;

	void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE eraseType) throws TapeDeviceManagementException;

	/**
	 * Moves the cartridge of a library into the library's normal slot of that index; an occupied slot is refused.
	 */
	void changeSlot(Long cartridgeId, int toSlotIndex) throws TapeDeviceManagementException;

	/**
	 * Whether the cartridge can be erased: the jobs that use the backups on it block it.
	 */
	OperationCheckResponseDto checkEraseCartridge(Long cartridgeId) throws TapeDeviceManagementException;

	/**
	 * The cartridges the device holds.
	 */
	List<TapeCartridgeDto> getCartridges(Long deviceId) throws TapeDeviceManagementException;

	/**
	 * Creates a media pool (the devices' default pool of new cartridges, a tape job's target); returns its id.
	 */
	Long createMediaPool(CreateTapeMediaPoolRequest request) throws TapeDeviceManagementException;

	List<TapeMediaPool> getMediaPools() throws TapeDeviceManagementException;
}
