/*
 * Holds the success flag and the error shared by every response. The subclasses add their payloads
 * and inherit fail.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of the responses of a real-time replication component.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RealtimeResponse {

	/**
	 * A primitive that starts false, so a response counts as failed until setSuccessful(true) is
	 * called.
	 */
	private boolean successful;

	private Constants.ERROR error;

	private String errorMessage;

	/**
	 * Returns RealtimeResponse, not the subclass, so a chain after fail reaches only the base
	 * setters.
	 */
	public RealtimeResponse fail(final Constants.ERROR error, final String errorMessage) {
		this.successful = false;
		this.error = error;
		this.errorMessage = errorMessage;
		return this;
	}
}
