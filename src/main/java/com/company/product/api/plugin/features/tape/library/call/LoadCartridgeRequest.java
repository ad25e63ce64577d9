/*
 * Request to move a cartridge from a slot into a drive; the slot is passed whole, with index, type
 * and cartridge, while the drive is passed by identifier.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Moves the cartridge of a slot into a drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class LoadCartridgeRequest extends TapeRequest {

	private PluginTapeLibrarySlot slot;

	private PluginTapeDriveIdentifier drive;

	/**
	 * Takes slot first and drive second, the reverse of UnloadCartridgeRequest.
	 */
	public LoadCartridgeRequest(final PluginTapeLibrarySlot slot, final PluginTapeDriveIdentifier drive) {
		this.slot = slot;
		this.drive = drive;
	}
}
