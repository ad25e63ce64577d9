/*
 * Cartridge state as a device reports it, from identity and enum-coded status to sizes; the size
 * fields are boxed Longs, so an unreported size stays null rather than zero.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A cartridge as a device reports it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeCartridge {

	private PluginTapeCartridgeIdentifier identifier;

	private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;

	private TapeConstants.TAPE_CARTRIDGE_CONTENT content;

	private TapeConstants.IDENTITY_READ_OUTCOME identityReadOutcome;

	private TapeConstants.SUPPORTED_CONTENT_STATE supportedContentState;

	private Long capacity;

	private Long freeSpace;

	private Long blockSize;
}
