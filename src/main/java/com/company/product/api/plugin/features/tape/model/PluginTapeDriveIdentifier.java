package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Identity of a tape drive: its uuid and its device path on the transporter.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeDriveIdentifier {

	private String uuid;

	private String path;

	private String serialNumber;

	public PluginTapeDriveIdentifier(final String uuid, final String path, final String serialNumber) {
		this.uuid = uuid;
		this.path = path;
		this.serialNumber = serialNumber;
	}
}
