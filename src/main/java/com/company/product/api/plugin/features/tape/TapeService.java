/*
 * Entry point for tape work on a transporter: list the devices it sees, then ask for a library or
 * drive service with the identifier and host info those requests carry.
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

/**
 * Finds the tape devices of a transporter and hands out the services that drive them.
 */
public interface TapeService {

	/**
	 * The response keeps stand-alone drives apart from libraries.
	 */
	ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException;

	TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;

	/**
	 * Returns the per-drive service whose commands TapeDriveService defines.
	 */
	TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException;
}
