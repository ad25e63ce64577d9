/*
 * Scan result for a stand-alone drive: the cartridge and the backup objects found on it, held as
 * the abstract base type so any subtype can be listed.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The cartridge and the backup objects written on it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ScanCartridgeResponse extends TapeResponse {

	private PluginTapeCartridge cartridge;

	/**
	 * Stays null until set, because no constructor creates a list.
	 */
	private List<AbstractPluginBackupObject> backupObjects;
}
