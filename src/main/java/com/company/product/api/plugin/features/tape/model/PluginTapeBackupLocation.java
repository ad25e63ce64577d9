/*
 * Abstract base of the tape backup locations, holding the cartridge identity, the transporter host
 * info and the block size, to which the library and stand-alone subclasses add their device
 * identifiers.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A cartridge in a tape device, used as backup data storage.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class PluginTapeBackupLocation implements PluginBackupDataStorage {

	private PluginTapeCartridgeIdentifier cartridge;

	private TransporterHostInfo hostInfo;

	/**
	 * Boxed, so an unset block size is null rather than zero.
	 */
	private Long blockSize;
}
