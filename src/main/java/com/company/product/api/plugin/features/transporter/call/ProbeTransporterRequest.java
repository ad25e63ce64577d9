/*
 * Carries the settings of one transporter probe: the host to reach, a read timeout, a write
 * timeout, a retry interval and a retry count. The builder defaults these to 30000, 30000 and 5000
 * milliseconds and 3 retries. The QUICK_DETECTION constants are a shorter set that a caller copies
 * into the fields itself.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Probes a transporter: is it there, which version, which certificate.
 */
@Builder
@AllArgsConstructor
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProbeTransporterRequest {

	private TransporterHostInfo transporter;

	/**
	 * Boxed Integer, so a setter or the all-arguments constructor can leave it null.
	 */
	private @Builder.Default Integer timeoutInMilliseconds = 30000;

	private @Builder.Default Integer writeTimeoutInMilliseconds = 30000;

	private @Builder.Default Integer retryIntervalInMilliseconds = 5000;

	private @Builder.Default Integer retries = 3;

	/**
	 * With RETRY_FOR_QUICK_DETECTION, these replace 30000, 30000, 5000 and 3 when only a fast yes
	 * or no is wanted.
	 */
	public static final int TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5000;
	public static final int WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5000;
	public static final int RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION = 1000;
	public static final int RETRY_FOR_QUICK_DETECTION = 1;
}
