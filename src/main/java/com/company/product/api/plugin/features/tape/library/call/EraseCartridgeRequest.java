/*
 * Request to erase a cartridge in a given drive, naming the cartridge, the drive and the kind of
 * erase taken from the tape constants.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Erases the cartridge in a drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class EraseCartridgeRequest extends TapeRequest {

	private PluginTapeCartridgeIdentifier cartridge;

	private PluginTapeDriveIdentifier drive;

	private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

	/**
	 * Fills all three fields at once; the no-argument constructor leaves all three null, and
	 * chained setters can fill them one by one.
	 */
	public EraseCartridgeRequest(final PluginTapeCartridgeIdentifier cartridge, final PluginTapeDriveIdentifier drive, final TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
		this.cartridge = cartridge;
		this.drive = drive;
		this.eraseType = eraseType;
	}
}
