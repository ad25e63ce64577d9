package com.company.product.services.util.expert.automation.core;

/**
 * A workflow could not be saved, removed or run.
 */
public class ExpertAutomationServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpertAutomationServiceException(String message) {
		super(message);
	}

	public ExpertAutomationServiceException(Throwable cause) {
		super(cause);
	}
}
