/*
 * Request to write a new identity on the cartridge in a drive: the drive to use, the uuid to write
 * and the uuid of the cartridge it continues, matching the cartridge identifier fields.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Writes a new identity on the cartridge in a drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class InitializeCartridgeRequest extends TapeRequest {

	private PluginTapeDriveIdentifier drive;

	private String cartridgeUuid;

	/**
	 * Links this cartridge to the one it continues, like
	 * PluginTapeCartridgeIdentifier.previousUuid.
	 */
	private String previousCartridgeUuid;

	public InitializeCartridgeRequest(final PluginTapeDriveIdentifier drive, final String cartridgeUuid, final String previousCartridgeUuid) {
		this.drive = drive;
		this.cartridgeUuid = cartridgeUuid;
		this.previousCartridgeUuid = previousCartridgeUuid;
	}
}
