package com.company.product.services.tape.device.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A tape drive: a standalone drive or a drive of a library. Reads and writes the cartridge
 * inserted in it.
 */
public interface Drive extends TapeCartridgeContainer {

	/**
	 * Identity of the drive as the device reports it.
	 */
	String getUuid();

	/**
	 * Path of the drive on its transporter.
	 */
	String getPath();

	String getDeviceName();
}
