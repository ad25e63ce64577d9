/*
 * Names one tape library and the transporter host it is reached on, for
 * TapeService.getTapeLibraryService.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Asks for the service of one tape library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class GetTapeLibraryServiceRequest {

	private PluginTapeLibraryIdentifier library;

	private TransporterHostInfo hostInfo;

	/**
	 * Stores both references as given; the no-argument constructor leaves both null for the
	 * chained setters.
	 */
	public GetTapeLibraryServiceRequest(final PluginTapeLibraryIdentifier library, final TransporterHostInfo hostInfo) {
		this.library = library;
		this.hostInfo = hostInfo;
	}
}
