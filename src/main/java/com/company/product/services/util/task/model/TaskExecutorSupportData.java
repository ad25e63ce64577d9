package com.company.product.services.util.task.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot of the task pool for support bundles: pool figures, the running tasks and the
 * scheduled ones.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TaskExecutorSupportData {

	private int poolSize;
	private int maxPoolSize;
	private int activeCount;
	private int queueSize;
	private long completedCount;
	private int rejectedCount;
	private List<String> runningTasks = new ArrayList<>();
	private List<String> scheduledTasks = new ArrayList<>();

	public String toShortString() {
		return "pool " + poolSize + "/" + maxPoolSize + ", active " + activeCount + ", queued " + queueSize + ", completed " + completedCount + ", rejected " + rejectedCount
				+ ", running " + runningTasks + ", scheduled " + scheduledTasks.size();
	}
}
