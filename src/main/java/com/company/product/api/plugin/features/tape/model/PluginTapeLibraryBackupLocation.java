package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A cartridge loaded in a drive of a tape library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class PluginTapeLibraryBackupLocation extends PluginTapeBackupLocation {

	private PluginTapeLibraryIdentifier library;

	private PluginTapeDriveIdentifier drive;
}
