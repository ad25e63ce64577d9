/*
 * Checked exception of the expert automation calls, built from a message or from a cause.
 */
package com.company.product.api.services.util.expert.automation;

/**
 * An expert automation API call failed.
 */
public class ExpertAutomationException extends Exception {

	/**
	 * Fixes the version of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public ExpertAutomationException(String message) {
		super(message);
	}

	public ExpertAutomationException(Throwable cause) {
		super(cause);
	}
}
