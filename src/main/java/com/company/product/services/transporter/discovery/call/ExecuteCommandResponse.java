/*
 * Immutable outcome of an executed command: a RESULT state plus an exit code that may be null.
 * isSuccess and isStopped test the state, and isFailed is true for any state other than SUCCESS,
 * so a stopped command also counts as failed.
 */
package com.company.product.services.transporter.discovery.call;

public class ExecuteCommandResponse {
	
	public enum RESULT {
		SUCCESS, FAILED, STOPPED
	}
	
	private final RESULT result;
	private final Integer exitCode;
	
	public ExecuteCommandResponse(RESULT result, Integer exitCode) {
		this.result = result;
		this.exitCode = exitCode;
	}
	
	public Integer getExitCode() {
		return exitCode;
	}
	
	public boolean isFailed() {
		return !isSuccess();
	}
	
	public boolean isSuccess() {
		return RESULT.SUCCESS.equals(result);
	}
	
	public boolean isStopped() {
		return RESULT.STOPPED.equals(result);
	}
	
	@Override
	public String toString() {
		return "ExecuteCommandResponse{" +
			"exitCode=" + exitCode +
			", result=" + result +
			'}';
	}
}
