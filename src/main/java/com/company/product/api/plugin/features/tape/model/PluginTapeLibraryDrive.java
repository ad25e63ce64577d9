package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A drive of a tape library, with its index in the library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibraryDrive {

	private PluginTapeDriveIdentifier identifier;

	private int index;

	private String vendor;

	private String model;

	private String serialNumber;
}
