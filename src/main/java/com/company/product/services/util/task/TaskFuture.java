package com.company.product.services.util.task;

import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A queued task: its uuid and the future that completes when it has run.
 */
@Getter
@ToString
@AllArgsConstructor
public class TaskFuture {

	private final String taskUuid;
	private final String name;
	private final Future<?> future;
}
