/*
 * Request to scan the cartridge in a library drive, naming the cartridge by uuid and also the
 * drive that holds it.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Reads the backups on the cartridge in a library drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ScanCartridgeRequest extends TapeRequest {

	private String cartridgeUuid;

	private PluginTapeDriveIdentifier drive;

	/**
	 * Takes the uuid first and the drive second; the no-argument constructor leaves both null.
	 */
	public ScanCartridgeRequest(final String cartridgeUuid, final PluginTapeDriveIdentifier drive) {
		this.cartridgeUuid = cartridgeUuid;
		this.drive = drive;
	}
}
