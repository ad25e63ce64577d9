/*
 * Task executor whose thread pool is built from settings when the master tenant is enabled at
 * startup. On that same enable, a silent ten-minute watchdog is queued that logs pool statistics.
 * Queueing without an account uses BasicAccountInfo.create(). Failures reported by the base class
 * go to the main alerter, and on shutdown the pool is stopped with shutdownNow.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PreDestroy;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@SuppressWarnings("unused")
@Service
public class TaskExecutorServiceImpl extends AbstractTaskExecutorService implements TenantLifecycleAware {
	@Qualifier("SettingsService")
	@Autowired
	private SettingsService settingsService;
	@Qualifier("AlerterMain")
	@Autowired
	private Alerter alerter;

	@PreDestroy
	@SuppressWarnings("unused")
	private void destroyMe() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public TaskFuture queue(String name, TaskClosure closure) {
		// The short form runs the closure under the default account from
		// BasicAccountInfo.create().
		return queue(name, BasicAccountInfo.create(), closure);
	}

		@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) { //for master tenant create thread pool and watchdog
			if (request.isStartup()) {
				// Each setting must be present, because a null value fails when it is unboxed for
				// the pool constructor.
				Integer min = settingsService.getIntegerValue("system.task.pool.thread.min");
				Integer max = settingsService.getIntegerValue("system.task.pool.thread.max");
				Integer idle = settingsService.getIntegerValue("system.task.pool.idle.seconds");
				Integer queueLength = settingsService.getIntegerValue("system.task.pool.queue.length");

				//write to sl7 the task queue initialization params
				alerter.l7info("services.task.info", queueLength, min, max, idle);

				//create thread pool for master tenant
				executor = new ThreadPoolExecutor(min, max, idle, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueLength));
			}

			/*
			 * Watch-dog task for master tenant
			 */
			String watchdogTaskName = Lang.get("services.task.watchdog.task.name");
			//Every 10 minutes and silent task
			Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.MINUTE, 10, null).beSilent();
			// Runs as the master system account every ten minutes.
			queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule, taskParams -> runPeriodicWatchdog());
		}
	}

	/**
	 * Run periodic task
	 */
	void runPeriodicWatchdog() {
		ExecutorService executor = getExecutor();
		// The instanceof test is false for null, so nothing is logged before the pool exists or
		// when the executor is another kind.
		if (executor instanceof ThreadPoolExecutor) {
			int activeCount = this.getRunningCount();
			int rejectedCount = this.getRejectedCount();

			int poolSize = ((ThreadPoolExecutor) executor).getPoolSize();
			int maxPoolSize = ((ThreadPoolExecutor) executor).getMaximumPoolSize();
			// poolSize is the current thread count, while largestPoolSize is the most threads the
			// pool has ever had at once.
			int largestPoolSize = ((ThreadPoolExecutor) executor).getLargestPoolSize();

			int queueSize = ((ThreadPoolExecutor) executor).getQueue().size();
			// With a 100-slot queue holding 30 tasks, this reports 30 queued and 70 remaining.
			int queueRemainingSize = ((ThreadPoolExecutor) executor).getQueue().remainingCapacity();

			long completedCount = ((ThreadPoolExecutor) executor).getCompletedTaskCount();
			// ThreadPoolExecutor documents both task counts as approximate.
			long scheduledCount = ((ThreadPoolExecutor) executor).getTaskCount();

			//watchdog, silent mode
			alerter.l7info("services.task.dump.line", poolSize, maxPoolSize, activeCount, scheduledCount, completedCount, rejectedCount,
						queueSize, queueRemainingSize, largestPoolSize);
		}
	}

		@Override
	protected void logException(final Throwable throwable) {
		alerter.error(throwable);
	}

	@Override
	protected void logError(final String message) {
		alerter.error(message);
	}
}
