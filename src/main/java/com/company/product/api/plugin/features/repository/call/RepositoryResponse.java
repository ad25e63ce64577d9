/*
 * Base outcome of repository calls, extended by the query, export, get and upload responses; the
 * two factories build the plain success and failure shapes.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a repository call.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RepositoryResponse {

	private boolean success;

	private boolean retry;

	private RepositoryConstants.ERROR error;

	private String errorMessage;

	/**
	 * Leaves error and errorMessage null and retry false.
	 */
	public static RepositoryResponse ok() {
		return new RepositoryResponse().setSuccess(true);
	}

	/**
	 * Sets success to false and fills error, retry and message in one chain of setters.
	 */
	public static RepositoryResponse failed(final RepositoryConstants.ERROR error, final boolean retry, final String message) {
		return new RepositoryResponse().setSuccess(false).setError(error).setRetry(retry).setErrorMessage(message);
	}
}
