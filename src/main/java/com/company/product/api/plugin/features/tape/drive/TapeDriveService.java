/*
 * Commands for one stand-alone drive, obtained from TapeService.getTapeDriveService. Each call
 * takes and returns its own request and response types and signals failure by throwing
 * TapeException, whose reason may name the cause.
 */
package com.company.product.api.plugin.features.tape.drive;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;

/**
 * Commands of one stand-alone tape drive.
 */
public interface TapeDriveService {

	/**
	 * Like every command here, it has its own request and response pair rather than shared types.
	 */
	AttachDriveResponse attach(AttachDriveRequest request) throws TapeException;

	/**
	 * Failure surfaces as a TapeException rather than only through a response flag.
	 */
	DetachDriveResponse detach(DetachDriveRequest request) throws TapeException;

	GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

	/**
	 * Reads the backups written on the cartridge in the drive.
	 */
	ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;
}
