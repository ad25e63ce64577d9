package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A tape drive that is not in a library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeStandaloneDrive {

	private PluginTapeDriveIdentifier identifier;

	private String vendor;

	private String model;

	private String serialNumber;

	private Long blockSize;
}
