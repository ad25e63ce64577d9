/*
 * Result of TapeService.listDevices, split into stand-alone drives and libraries.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import java.util.Collection;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Stand-alone drives and libraries a transporter sees.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ListDevicesResponse {

	private List<PluginTapeStandaloneDrive> drives;

	/**
	 * Libraries are typed as a Collection, so unlike the drives list no index order is promised.
	 */
	private Collection<PluginTapeLibrary> libraries;

	/**
	 * Both references are stored as given, with no copying or null checks.
	 */
	public ListDevicesResponse(final List<PluginTapeStandaloneDrive> drives, final Collection<PluginTapeLibrary> libraries) {
		this.drives = drives;
		this.libraries = libraries;
	}
}
