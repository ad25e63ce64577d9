/*
 * Answer to a library drive query: the library drive, which also carries its index in the library,
 * and the cartridge in it.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryDrive;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A library drive and the cartridge in it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class GetDriveInfoResponse extends TapeResponse {

	/**
	 * A library drive rather than a stand-alone one, so callers also get the drive's index.
	 */
	private PluginTapeLibraryDrive drive;

	private PluginTapeCartridge cartridge;
}
