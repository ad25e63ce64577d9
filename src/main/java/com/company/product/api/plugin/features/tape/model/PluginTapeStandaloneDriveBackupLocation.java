/*
 * Backup location for a cartridge in a stand-alone drive, adding only the drive identifier to the
 * base location fields.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A cartridge in a stand-alone tape drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class PluginTapeStandaloneDriveBackupLocation extends PluginTapeBackupLocation {

	private PluginTapeDriveIdentifier drive;
}
