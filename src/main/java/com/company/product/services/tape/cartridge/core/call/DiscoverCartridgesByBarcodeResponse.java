package com.company.product.services.tape.cartridge.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Cartridges whose header must still be read after matching barcodes: those in drives and those in
 * slots (new cartridges, or cartridges with no barcode to recognise them by).
 */
public class DiscoverCartridgesByBarcodeResponse {

	private final List<TapeCartridge> needDiscoveredDriveList;

	private final List<TapeCartridge> needDiscoveredSlotList;

	public DiscoverCartridgesByBarcodeResponse(List<TapeCartridge> needDiscoveredDriveList, List<TapeCartridge> needDiscoveredSlotList) {
		this.needDiscoveredDriveList = needDiscoveredDriveList == null ? new ArrayList<>() : needDiscoveredDriveList;
		this.needDiscoveredSlotList = needDiscoveredSlotList == null ? new ArrayList<>() : needDiscoveredSlotList;
	}

	public List<TapeCartridge> getNeedDiscoveredDriveList() {
		return needDiscoveredDriveList;
	}

	public List<TapeCartridge> getNeedDiscoveredSlotList() {
		return needDiscoveredSlotList;
	}

	/**
	 * Whether any cartridge header is left to read.
	 */
	public boolean isNeedToDiscoverMore() {
		return !needDiscoveredDriveList.isEmpty() || !needDiscoveredSlotList.isEmpty();
	}
}
