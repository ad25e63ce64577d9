package com.company.product.api.plugin.features.tape.model;

import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Identity of a tape library: its uuid, device path and the paths of its drives.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibraryIdentifier {

	private String uuid;

	private String path;

	private List<String> drivePaths;

	public PluginTapeLibraryIdentifier(final String uuid, final String path, final List<String> drivePaths) {
		this.uuid = uuid;
		this.path = path;
		this.drivePaths = drivePaths;
	}
}
