/*
 * Request to move a drive's cartridge back into a slot, using the same drive and slot types as a
 * load.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Moves the cartridge of a drive back into a slot (the reverse of a load).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class UnloadCartridgeRequest extends TapeRequest {

	private PluginTapeDriveIdentifier drive;

	private PluginTapeLibrarySlot slot;

	/**
	 * Takes drive first and slot second, the reverse of LoadCartridgeRequest; the two parameter
	 * types differ, so swapped arguments do not compile.
	 */
	public UnloadCartridgeRequest(final PluginTapeDriveIdentifier drive, final PluginTapeLibrarySlot slot) {
		this.drive = drive;
		this.slot = slot;
	}
}
