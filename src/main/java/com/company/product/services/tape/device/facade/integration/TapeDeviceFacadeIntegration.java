package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.tape.device.core.model.TapeDevice;

import java.util.List;

/**
 * The console's commands on one kind of tape device (libraries or standalone drives), by device
 * or cartridge id.
 */
public interface TapeDeviceFacadeIntegration {

	void attach(Long id) throws TapeDeviceManagementException;

	void detach(Long id) throws TapeDeviceManagementException;

	/**
	 * @param isFullRefresh read every drive and slot (libraries), not only what can be read while
	 *                      other operations run
	 */
	void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException;

	void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException;

	/**
	 * Drops a pending edit of the device.
	 */
	void rollback(Long id) throws TapeDeviceManagementException;

	OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException;

	void remove(Long id) throws TapeDeviceManagementException;

	/**
	 * Scans the cartridge with the id for the backups on it.
	 */
	void scanCartridge(Long id) throws TapeDeviceManagementException;

	void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException;

	List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException;

	TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException;

	TapeDeviceDto toDto(TapeDevice tapeDevice);
}
