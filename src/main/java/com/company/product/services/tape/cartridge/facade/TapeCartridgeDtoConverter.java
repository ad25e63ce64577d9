/*
 * Builds the console DTO for one cartridge inside a read-only transaction, working on the instance
 * returned by gr.reattach. It copies the scalar fields and maps each entity enum onto the matching
 * DTO enum through DtoHelperService.convertTo. The device, media pool, location, slot and drive
 * are flattened into ids, names, vids and indexes, each of which is null when the link is absent.
 */
package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns a tape cartridge into the DTO the console shows.
 */
@Component
public class TapeCartridgeDtoConverter {

	@Autowired
	private GenericResolver gr;

	/**
	 * Null for a null cartridge.
	 */
	@Transactional(readOnly = true)
	public TapeCartridgeDto toDto(@N TapeCartridge tapeCartridge) {
		if (tapeCartridge == null) {
			return null;
		}
		// Everything below reads the returned instance, not the argument, so the lazy slot and
		// drive links are read inside this transaction.
		TapeCartridge cartridge = gr.reattach(tapeCartridge);
		// Read once and null-checked for each of the three device fields.
		TapeDevice device = cartridge.getDevice();
		// Used space comes from getUsedSpace (0 when capacity or free space is unknown), and
		// markedAsFree comes from the null-safe boolean getter. Label, previous uuid, previous
		// container vid, added and updated are not copied.
		return new TapeCartridgeDto()
				.setId(cartridge.getId())
				.setVid(InventoryTypeService.toVid(cartridge))
				.setName(cartridge.getName())
				.setBarcode(cartridge.getBarcode())
				.setUuid(cartridge.getUuid())
				.setType(DtoHelperService.convertTo(TapeCartridgeDto.TYPE.class, cartridge.getType()))
				.setContents(DtoHelperService.convertTo(TapeCartridgeDto.CONTENTS.class, cartridge.getContents()))
				.setState(DtoHelperService.convertTo(TapeCartridgeDto.STATE.class, cartridge.getState()))
				.setStateInfo(DtoHelperService.convertTo(TapeCartridgeDto.STATE_INFO.class, cartridge.getStateInfo()))
				.setStatus(DtoHelperService.convertTo(TapeCartridgeDto.STATUS.class, cartridge.getStatus()))
				.setCapacity(cartridge.getCapacity())
				.setFreeSpace(cartridge.getFreeSpace())
				.setUsedSpace(cartridge.getUsedSpace())
				.setBlockSize(cartridge.getBlockSize())
				.setMarkedAsFree(cartridge.isMarkedAsFree())
				.setDeviceId(device == null ? null : device.getId())
				.setDeviceVid(device == null ? null : InventoryTypeService.toVid(device))
				.setDeviceName(device == null ? null : device.getName())
				.setMediaPoolId(cartridge.getMediaPool() == null ? null : cartridge.getMediaPool().getId())
				.setMediaPoolName(cartridge.getMediaPool() == null ? null : cartridge.getMediaPool().getName())
				.setLocationId(cartridge.getLocation() == null ? null : cartridge.getLocation().getId())
				.setLocationName(cartridge.getLocation() == null ? null : cartridge.getLocation().getName())
				.setSlotIndex(cartridge.getLibrarySlot() == null ? null : cartridge.getLibrarySlot().getIndex())
				.setDriveIndex(cartridge.getLibraryDrive() == null ? null : cartridge.getLibraryDrive().getIndex())
				.setLastWritten(cartridge.getLastWritten())
				.setOverwritableAfter(cartridge.getOverwritableAfter());
	}
}
