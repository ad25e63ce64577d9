/*
 * Input of TapeService.listDevices; the only field is the transporter host whose devices are
 * listed.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Lists the tape devices a transporter sees.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ListDevicesRequest {

	private TransporterHostInfo hostInfo;

	/**
	 * Convenience constructor; the no-argument one leaves hostInfo null.
	 */
	public ListDevicesRequest(final TransporterHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
}
