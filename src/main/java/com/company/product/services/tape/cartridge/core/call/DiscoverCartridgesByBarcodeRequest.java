package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * Matches the barcodes a library reports in its drives and slots with the cartridges known to the
 * product. Drives and slots are locked for the owner and reason given while they are updated.
 */
public class DiscoverCartridgesByBarcodeRequest {

	private final TapeLibrary library;

	/**
	 * What the library reported: occupied drives and slots, index to barcode.
	 */
	private final GetLibraryInfoResponse physicalLibraryInfo;

	/**
	 * Work on the desired (not yet attached) drives and slots.
	 */
	private final boolean useDesiredValues;

	private final LockOwner lockOwner;

	private final LockingConstants.LOCK_REASON lockReason;

	public DiscoverCartridgesByBarcodeRequest(TapeLibrary library, GetLibraryInfoResponse physicalLibraryInfo,
			boolean useDesiredValues, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
		this.library = library;
		this.physicalLibraryInfo = physicalLibraryInfo;
		this.useDesiredValues = useDesiredValues;
		this.lockOwner = lockOwner;
		this.lockReason = lockReason;
	}

	public TapeLibrary getLibrary() {
		return library;
	}

	public GetLibraryInfoResponse getPhysicalLibraryInfo() {
		return physicalLibraryInfo;
	}

	public boolean isUseDesiredValues() {
		return useDesiredValues;
	}

	public LockOwner getLockOwner() {
		return lockOwner;
	}

	public LockingConstants.LOCK_REASON getLockReason() {
		return lockReason;
	}
}
