package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

/**
 * Runs background tasks on the product's thread pool, once or on a schedule.
 */
public interface TaskExecutorService {

	/**
	 * Runs the closure once, as the current account.
	 */
	TaskFuture queue(String name, TaskClosure closure);

	/**
	 * Runs the closure once, as the given account.
	 */
	TaskFuture queue(String name, AccountInfo accountInfo, TaskClosure closure);

	/**
	 * Runs the closure whenever the schedule is due. The name is unique per tenant: queueing
	 * again under the same name replaces the earlier schedule, and a run that is due while the
	 * previous one still runs is skipped.
	 */
	void queueUnique(String name, AccountInfo accountInfo, Schedule schedule, TaskClosure closure);

	/**
	 * Removes the scheduled task with this schedule uuid.
	 */
	void removeTask(String scheduleUuid);

	@N
	Schedule getTaskSchedule(String scheduleUuid);

	TaskExecutorSupportData collectSupportData();
}
