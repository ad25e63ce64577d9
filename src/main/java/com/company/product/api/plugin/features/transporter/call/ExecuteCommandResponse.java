package com.company.product.api.plugin.features.transporter.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a program run through a transporter.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ExecuteCommandResponse {

	private RESULT result;

	private Integer exitCode;

	private DELIVERY delivery = DELIVERY.UNKNOWN;

	/**
	 * The command did not finish within the time the caller waited for it.
	 */
	private boolean waitTimedOut;

	public ExecuteCommandResponse(final RESULT result, final Integer exitCode) {
		this.result = result;
		this.exitCode = exitCode;
	}

	public enum RESULT {
		SUCCESS, FAILED, STOPPED
	}

	/**
	 * Whether the transporter accepted the command before the call ended.
	 */
	public enum DELIVERY {
		UNKNOWN, ACCEPTED, REJECTED
	}
	public static ExecuteCommandResponse success(final int exitCode) {
		return new ExecuteCommandResponse(RESULT.SUCCESS, exitCode).setDelivery(DELIVERY.ACCEPTED);
	}

	public static ExecuteCommandResponse failed(final int exitCode) {
		return new ExecuteCommandResponse(RESULT.FAILED, exitCode);
	}

	public static ExecuteCommandResponse stopped(final int exitCode) {
		return new ExecuteCommandResponse(RESULT.STOPPED, exitCode);
	}

	public boolean isOk() {
		return result == RESULT.SUCCESS;
	}

	public boolean isFailed() {
		return result == RESULT.FAILED;
	}

	public boolean isStopped() {
		return result == RESULT.STOPPED;
	}
}
