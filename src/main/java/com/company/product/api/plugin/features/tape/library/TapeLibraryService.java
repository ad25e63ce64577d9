package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.library.call.*;

/**
 * Commands of one tape library.
 */
public interface TapeLibraryService {

	AttachLibraryResponse attach(AttachLibraryRequest request) throws TapeException;

	TapeResponse detach(DetachLibraryRequest request) throws TapeException;

	GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest request) throws TapeException;

	GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

	/**
	 * Moves a cartridge from a slot into a drive.
	 */
	TapeResponse loadCartridge(LoadCartridgeRequest request) throws TapeException;

	/**
	 * Moves the cartridge of a drive back into a slot.
	 */
	TapeResponse unloadCartridge(UnloadCartridgeRequest request) throws TapeException;

	ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;

	/**
	 * Writes a new identity on the cartridge in a drive.
	 */
	TapeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

	TapeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException;
}
