package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A slot of a tape library and the cartridge it holds, if any.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibrarySlot {

	private int index;

	private TapeConstants.TAPE_SLOT_TYPE type;

	private PluginTapeCartridgeIdentifier cartridge;

	public PluginTapeLibrarySlot(final int index, final TapeConstants.TAPE_SLOT_TYPE type, final PluginTapeCartridgeIdentifier cartridge) {
		this.index = index;
		this.type = type;
		this.cartridge = cartridge;
	}
}
