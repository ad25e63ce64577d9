package com.company.product.api.plugin.features.tape.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Identity of a cartridge: the uuid written on it, the uuid of the cartridge it continues, and its barcode.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeCartridgeIdentifier {

	private String uuid;

	private String previousUuid;

	private String barcode;

	public PluginTapeCartridgeIdentifier(final String uuid, final String previousUuid, final String barcode) {
		this.uuid = uuid;
		this.previousUuid = previousUuid;
		this.barcode = barcode;
	}
}
