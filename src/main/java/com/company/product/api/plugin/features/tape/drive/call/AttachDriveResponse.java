/*
 * Result of attaching a stand-alone drive, adding the drive and its cartridge to the common tape
 * response fields; equals, hashCode and toString cover both levels.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The attached drive and the cartridge in it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class AttachDriveResponse extends TapeResponse {

	private PluginTapeStandaloneDrive drive;

	/**
	 * Cartridge the device reports in this drive, with its identity, capacity and free space.
	 */
	private PluginTapeCartridge cartridge;
}
