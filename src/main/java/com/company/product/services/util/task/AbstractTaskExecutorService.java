/*
 * Runs background tasks on a shared executor, each as an account through RunAsService, with the
 * bean factory passed to its closure. queue submits once. queueUnique registers a schedule whose
 * callback submits the closure on each firing, keyed by tenant and name so a new registration
 * replaces the old schedule uuid. A firing while the previous run under that key is active submits
 * nothing. Counters and maps feed collectSupportData, and subclasses supply the logging.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The task pool: tasks run on the executor (created by the subclass when the master tenant
 * starts) as the account they were queued for; scheduled tasks are registered with the
 * ScheduleService, which queues them when due. Failures of a task are logged, never thrown.
 */
public abstract class AbstractTaskExecutorService implements TaskExecutorService, BeanFactoryAware {

	/**
	 * Volatile so the double-checked creation in getExecutor hands a fully built pool to other
	 * threads.
	 */
	protected volatile ExecutorService executor;

	@Autowired
	protected ScheduleService scheduleService;

	@Autowired
	protected RunAsService runAsService;

	private BeanFactory beanFactory;

	/**
	 * Raised and lowered inside the task itself, so it counts started, unfinished tasks, not those
	 * waiting in the pool's queue.
	 */
	private final AtomicInteger runningCount = new AtomicInteger();
	private final AtomicInteger rejectedCount = new AtomicInteger();
	/**
	 * Running tasks: task uuid to name.
	 */
	private final Map<String, String> running = new ConcurrentHashMap<>();
	/**
	 * Unique tasks: tenant and name to schedule uuid.
	 */
	private final Map<String, String> uniqueSchedules = new ConcurrentHashMap<>();
	/**
	 * Unique tasks now running: tenant and name.
	 */
	private final Map<String, Boolean> uniqueRunning = new ConcurrentHashMap<>();

	protected abstract void logException(Throwable throwable);

	protected abstract void logError(String message);

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * The pool; a small default one when the master tenant has not created it yet.
	 */
	public ExecutorService getExecutor() {
		// Checked again under the lock so two callers racing on a null field create only one pool.
		if (executor == null) {
			synchronized (this) {
				if (executor == null) {
					executor = Executors.newCachedThreadPool();
				}
			}
		}
		return executor;
	}

	public int getRunningCount() {
		return runningCount.get();
	}

	public int getRejectedCount() {
		return rejectedCount.get();
	}

	@Override
	public TaskFuture queue(String name, AccountInfo accountInfo, TaskClosure closure) {
		return submit(name, accountInfo, closure, null);
	}

	private TaskFuture submit(String name, @N AccountInfo accountInfo, TaskClosure closure, @N String uniqueKey) {
		String taskUuid = UUID.randomUUID().toString();
		AccountInfo account = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
		Runnable work = () -> {
			runningCount.incrementAndGet();
			running.put(taskUuid, name);
			try {
				// Throwable is caught so nothing from the closure or runAs reaches the Future,
				// which then completes normally.
				runAsService.runAs(() -> closure.execute(beanFactory), account);
			} catch (Throwable t) {
				logError("Task '" + name + "' failed: " + t);
				logException(t);
			} finally {
				// Cleanup in finally releases the unique key even when the task fails, so the next
				// firing can run it.
				running.remove(taskUuid);
				runningCount.decrementAndGet();
				if (uniqueKey != null) {
					uniqueRunning.remove(uniqueKey);
				}
			}
		};
		try {
			Future<?> future = getExecutor().submit(work);
			return new TaskFuture(taskUuid, name, future);
		} catch (RejectedExecutionException e) {
			rejectedCount.incrementAndGet();
			// The work never started, so its finally will not run and the key is released here;
			// queueUnique turns the rethrown exception into a false return.
			if (uniqueKey != null) {
				uniqueRunning.remove(uniqueKey);
			}
			logError("Task '" + name + "' rejected: the task queue is full");
			throw e;
		}
	}

	@Override
	public void queueUnique(String name, AccountInfo accountInfo, Schedule schedule, TaskClosure closure) {
		// Example: tenant "t1" and name "cleanup" give "t1|cleanup", so each tenant has its own
		// key for the same name.
		String key = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty() + "|" + name;
		// put returns the uuid stored before; a different one means an earlier schedule is
		// replaced and is removed from the ScheduleService.
		String previous = uniqueSchedules.put(key, schedule.getUuid());
		if (previous != null && !previous.equals(schedule.getUuid())) {
			scheduleService.remove(previous);
		}
		scheduleService.add(schedule, accountInfo, (s, planned) -> {
			// putIfAbsent claims the key atomically; while a run holds it, the callback returns
			// false without submitting.
			if (uniqueRunning.putIfAbsent(key, Boolean.TRUE) != null) {
				return false;
			}
			try {
				submit(name, accountInfo, closure, key);
			} catch (RejectedExecutionException e) {
				return false;
			}
			return true;
		});
	}

	@Override
	public void removeTask(String scheduleUuid) {
		scheduleService.remove(scheduleUuid);
		// Removing through the values view drops every unique key mapped to this uuid.
		uniqueSchedules.values().removeIf(scheduleUuid::equals);
	}

	@Override
	public Schedule getTaskSchedule(String scheduleUuid) {
		return scheduleService.get(scheduleUuid);
	}

	@Override
	public TaskExecutorSupportData collectSupportData() {
		TaskExecutorSupportData data = new TaskExecutorSupportData()
				.setActiveCount(getRunningCount())
				.setRejectedCount(getRejectedCount())
				.setRunningTasks(new ArrayList<>(running.values()))
				.setScheduledTasks(new ArrayList<>(uniqueSchedules.keySet()));
		// Reads the field, so no pool is created here; figures stay zero unless the executor is a
		// ThreadPoolExecutor, as the cached pool from getExecutor is.
		if (executor instanceof ThreadPoolExecutor pool) {
			data.setPoolSize(pool.getPoolSize())
					.setMaxPoolSize(pool.getMaximumPoolSize())
					.setQueueSize(pool.getQueue().size())
					.setCompletedCount(pool.getCompletedTaskCount());
		}
		return data;
	}
}
