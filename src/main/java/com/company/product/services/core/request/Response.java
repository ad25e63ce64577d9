package com.company.product.services.core.request;

import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of a service call: a result and, when it did not finish, a reason.
 */
@Getter
@ToString
public class Response {

	public enum RESULT {
		FINISHED,
		FAILED,
		STOPPED,
		SKIPPED
	}

	private RESULT result;
	private String reason;

	public Response setResult(RESULT result) {
		this.result = result;
		return this;
	}

	public Response setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public boolean isFinished() {
		return result == RESULT.FINISHED;
	}

	public boolean isFailed() {
		return result == RESULT.FAILED;
	}

	public boolean isStopped() {
		return result == RESULT.STOPPED;
	}

	public boolean isSkipped() {
		return result == RESULT.SKIPPED;
	}
}
