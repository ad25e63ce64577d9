/*
 * Names one stand-alone drive and the transporter host it is reached on, for
 * TapeService.getTapeDriveService.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Asks for the service of one stand-alone tape drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class GetTapeDriveServiceRequest {

	private PluginTapeDriveIdentifier drive;

	private TransporterHostInfo hostInfo;

	/**
	 * Stores both references as given; the no-argument constructor leaves both null for the
	 * chained setters.
	 */
	public GetTapeDriveServiceRequest(final PluginTapeDriveIdentifier drive, final TransporterHostInfo hostInfo) {
		this.drive = drive;
		this.hostInfo = hostInfo;
	}
}
