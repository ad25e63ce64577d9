package com.company.product.services.util.schedule.core;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The schedule machinery: a ticker thread calls doNextRuns every second; for each tenant the due
 * schedules call their callbacks (as the schedule's account) and get their next run. A callback
 * that reports a skipped occurrence is counted, a failing one is logged. Run-once schedules are
 * dropped after their run.
 */
public abstract class AbstractScheduleService implements ScheduleService {

	/**
	 * Guards every tenant's schedule map.
	 */
	protected static final Object LOCK = new Object();

	private static final long TICK_MILLIS = 1000L;

	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;

	@Autowired
	protected RunAsService runAsService;

	private volatile boolean disabled;
	private ScheduledExecutorService ticker;

	protected abstract ScheduleHolder getScheduleHolder(String tid);

	protected abstract ScheduleHolder getScheduleHolder();

	/**
	 * Runs the due schedules of every tenant.
	 */
	public abstract void doNextRuns();

	/**
	 * Starts the ticker (once).
	 */
	protected synchronized void initialize() {
		if (ticker != null) {
			return;
		}
		ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "schedule-ticker");
			t.setDaemon(true);
			return t;
		});
		ticker.scheduleWithFixedDelay(() -> {
			try {
				if (!disabled) {
					doNextRuns();
				}
			} catch (Throwable t) {
				alerter.error(t);
			}
		}, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
	}

	@PreDestroy
	protected synchronized void shutdown() {
		if (ticker != null) {
			ticker.shutdownNow();
			ticker = null;
		}
	}

	@Override
	public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
		DateTime now = DateTime.now();
		// A periodic schedule counts its periods from its reference time; without runNow its first run is one period on.
		boolean fromNow = schedule.isCalculateFromNow() || schedule.getType() == ScheduleConstants.ScheduleType.PERIODICALLY;
		DateTime first = schedule.isRunNow() ? now : schedule.getNextRun(fromNow ? now : now.minusMillis(1));
		ScheduleMetadata metadata = new ScheduleMetadata().setSchedule(schedule).setAccountInfo(accountInfo).setCallback(callback).setNextRun(first);
		synchronized (LOCK) {
			getScheduleHolder().getUuidToSchedule().put(schedule.getUuid(), metadata);
		}
		if (!schedule.isSilent()) {
			alerter.l7info("services.schedule.added", schedule.getName(), metadata.getNextRunTz());
		}
	}

	@Override
	public void remove(String uuid) {
		synchronized (LOCK) {
			getScheduleHolder().getUuidToSchedule().remove(uuid);
		}
	}

	@Override
	@N
	public Schedule get(String uuid) {
		synchronized (LOCK) {
			ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
			return metadata == null ? null : metadata.getSchedule();
		}
	}

	@Override
	public void disableAll() {
		disabled = true;
	}

	@Override
	public void enableAll() {
		disabled = false;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Runs the current tenant's schedules that are due at "now"; the caller holds LOCK.
	 */
	protected void runSchedules(DateTime now) {
		Map<String, ScheduleMetadata> map = getScheduleHolder().getUuidToSchedule();
		List<ScheduleMetadata> due = new ArrayList<>();
		for (ScheduleMetadata metadata : map.values()) {
			if (metadata.getNextRun() != null && !metadata.getNextRun().isAfter(now)) {
				due.add(metadata);
			}
		}
		for (ScheduleMetadata metadata : due) {
			Schedule schedule = metadata.getSchedule();
			DateTime planned = metadata.getNextRun();
			boolean[] ran = new boolean[] {true};
			runAsService.runAsNoException(() -> ran[0] = metadata.getCallback().onSchedule(schedule, planned), metadata.getAccountInfo());
			if (ran[0]) {
				metadata.setRunCount(metadata.getRunCount() + 1).setLastRun(now);
			} else {
				metadata.setSkipCount(metadata.getSkipCount() + 1);
			}
			if (schedule.isRunOnce()) {
				map.remove(schedule.getUuid());
			} else {
				metadata.setNextRun(schedule.getNextRun(now));
			}
		}
	}
}
