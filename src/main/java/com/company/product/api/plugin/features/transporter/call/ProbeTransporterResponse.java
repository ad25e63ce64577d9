/*
 * Reports what a probe found: whether the transporter answered, its uuid, version, fingerprint,
 * certificate, BIOS serial number and capabilities, or the connection error that stopped it.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import java.security.cert.X509Certificate;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * What a probe found.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProbeTransporterResponse {

	private boolean available;

	private String uuid;

	private String version;

	private String fingerprint;

	private X509Certificate certificate;

	private String biosSerialNumber;

	private CapabilityInfo capabilityInfo;

	private TransporterConstants.TRANSPORTER_CONNECTION_ERROR error;

	/**
	 * Builds the failure form: available stays false and every field except error stays null.
	 */
	public ProbeTransporterResponse(final TransporterConstants.TRANSPORTER_CONNECTION_ERROR error) {
		this.error = error;
	}
}
