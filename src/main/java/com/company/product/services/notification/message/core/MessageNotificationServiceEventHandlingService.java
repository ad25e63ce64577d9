/*
 * Schedules a once-a-minute task, for the master tenant only, that sends queued notifications. It
 * also turns email delivery events into an alarm. The alarm is raised once send failures have gone
 * on for at least an hour, and dismissed on the next successful send. Both listeners share a
 * failure timestamp and an alarm flag guarded by one static lock. The alerter calls run outside
 * that lock as the master system, because events may arrive in any tenant context.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.event.EventError310;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MessageNotificationServiceEventHandlingService implements TenantLifecycleAware
{
	@Autowired
	private MessageNotificationService messageNotificationService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Static, so every instance of this service guards the two fields below with the same monitor.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Null means no failure has been seen since startup or since the last successful send.
	 */
	private DateTime firstEmailFailureDate = null;

	/**
	 * True once the alarm has been raised and not yet dismissed; a success event uses it to skip
	 * dismissal when nothing was raised.
	 */
	private boolean cannotSendAlarmCreated = false;

	@PostConstruct
	private void init()
	{
		// Passes this instance to the alerter, which is where the annotated listener methods below
		// are hooked up.
		alerter.addListenersForInstance(this);
	}

	@Override
	public void tenantEnable(final TenantLifecycleRequest request) throws Exception
	{
		// Only the master tenant queues the task, so other tenants enabling adds no extra sender.
		if (request.isMasterTenant())
		{
			final String name = Lang.get("services.notification.task.name");
			// The schedule repeats every 1 minute with a fresh random id and is marked silent;
			// each run just calls sendQueuedNotifications.
			this.taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
				(TaskClosure) factory -> messageNotificationService.sendQueuedNotifications());
		}
	}

	@EventListener
	private void onEmailCannotBeSentEvent(final EmailCannotBeSentEvent event)
	{
		synchronized (LOCK)
		{
			// The first failure only starts the clock and raises nothing.
			if (firstEmailFailureDate == null)
			{
				firstEmailFailureDate = DateTime.now();
				return;
			}

			// Raise the alarm only once failures have persisted for at least an hour
			if (firstEmailFailureDate.plusHours(1).isAfterNow())
			{
				return;
			}

			// The flag is set under the lock, but the alarm itself is issued after the lock is
			// released.
			cannotSendAlarmCreated = true;
		}

		// the listener may be trigger from anywhere in any tenant context
		new RunAsClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				alerter.alarmError(EventConstants.SOURCE.SETTINGS, new EventError310(event.getReason()));
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	@EventListener
	private void onEmailSentEvent(final EmailSentEvent event)
	{
		synchronized (LOCK)
		{
			// Any success restarts the one-hour window, even when no alarm was raised.
			firstEmailFailureDate = null;

			// No alarm was raised, so there is nothing to dismiss.
			if (!cannotSendAlarmCreated) 
			{
				return;
			}

			cannotSendAlarmCreated = false;
		}

		// the listener may be trigger from anywhere in any tenant context
		new RunAsClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				alerter.dismissAlarmsWithName(EventError310.class);
				return null;
			}
		}.runAsMasterSystemNoException();
	}
}
