package com.company.product.services.util.operation.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.OperationService;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * A long running piece of work the user can watch and stop: its uuid, name, start time and
 * progress listener (stopping the operation stops its listener, which the work checks).
 */
public class Operation {

	private final String uuid;
	private final String name;
	private final ProgressListener progressListener;
	private final DateTime createTime;
	@N
	private OperationService operationService;

	public Operation(String name, ProgressListener progressListener) {
		this(UUID.randomUUID().toString(), name, progressListener);
	}

	public Operation(String uuid, String name, ProgressListener progressListener) {
		this.uuid = uuid;
		this.name = name;
		this.progressListener = progressListener;
		this.createTime = DateTime.now();
	}

	public String getUuid() {
		return uuid;
	}

	public String getOperationUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public DateTime getCreateTime() {
		return createTime;
	}

	public int getDurationSeconds() {
		return Seconds.secondsBetween(createTime, DateTime.now()).getSeconds();
	}

	/**
	 * Asks the work to stop; it ends at its next check.
	 */
	public void stop(Object... reasons) {
		progressListener.stop(reasons);
	}

	public boolean isStopped() {
		return progressListener.isStopped();
	}

	@N
	public OperationService getOperationService() {
		return operationService;
	}

	public void setOperationService(@N OperationService operationService) {
		this.operationService = operationService;
	}

	@Override
	public String toString() {
		return "Operation{uuid='" + uuid + "', name='" + name + "'}";
	}
}
