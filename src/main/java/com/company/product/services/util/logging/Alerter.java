package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;

import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;

/**
 * The one object a service uses to tell what happens: log lines (plain, or "l7" lines whose text
 * is a key of the message bundle, written in English), events and alarms (recorded and shown to
 * users, and dispatched to the event listeners), and the management of alarms. Each alerter
 * writes to its own named logger (bean "AlerterMain" to "Main", "AlerterJobs" to "Jobs", ...).
 * A thread can set a log prefix (the items it works on) and job info that apply to everything it
 * logs or raises until reset.
 *
 * @param <S> the enum of the event sources the alerter raises events for (callers write it
 *            as {@code Alerter<EventConstants.SOURCE>}, {@code Alerter<?>} or raw); the methods
 *            take any enum constant as source
 */
public interface Alerter<S extends Enum<?>> {

	// ---------------------------------------------------------------- log lines

	void l7debug(String key, Object... arguments);

	void l7debug(Options options, String key, Object... arguments);

	void l7info(String key, Object... arguments);

	void l7info(Options options, String key, Object... arguments);

	void l7warn(String key, Object... arguments);

	void l7warn(Options options, String key, Object... arguments);

	void l7error(String key, Object... arguments);

	void l7error(Options options, String key, Object... arguments);

	void l7(PlatformEventConstants.SEVERITY severity, @N Options options, String key, Object... arguments);

	void info(String message);

	void info(Options options, String message);

	/**
	 * Logs a throwable at info level (an expected failure that needs no error entry): its
	 * description, without the stack trace.
	 */
	default void info(Throwable throwable) {
		info(String.valueOf(throwable));
	}

	/**
	 * The message is a key of the message bundle or a plain text; throwables among the arguments
	 * are written with their stack traces.
	 */
	void warn(String message, Object... arguments);

	void warn(Options options, String message);

	/**
	 * Logs a throwable at warning level (a failure the caller goes on from), with its stack trace.
	 */
	void warn(Throwable throwable);

	void error(Throwable throwable);

	void error(Options options, Throwable throwable);

	/**
	 * The message is a key of the message bundle or a plain text; throwables among the arguments
	 * are written with their stack traces.
	 */
	void error(String message, Object... arguments);

	Logger getLogger();

	Logger getExceptionLogger();

	/**
	 * A stream whose lines are written to this alerter's log at the given severity. Closing it
	 * writes the last, unfinished line.
	 */
	OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity);

	// ---------------------------------------------------------------- thread context

	void setLogPrefix(@N Options options);

	/**
	 * Sets a prefix text taken earlier with getLogPrefix (for instance in another thread).
	 */
	void setLogPrefix(@N String prefix);

	/**
	 * The current thread's prefix text ("" when none).
	 */
	String getLogPrefix();

	/**
	 * Sets the prefix and returns the text of the one it replaces.
	 */
	String replaceLogPrefix(@N Options options);

	void resetLogPrefix();

	void setJobInfo(@N EventJobInfo jobInfo);

	@N
	EventJobInfo getJobInfo();

	void resetJobInfo();

	// ---------------------------------------------------------------- events and alarms

	/**
	 * Raises an event (not an alarm) of the given severity. Returns the stored record, or null
	 * when the event is transient or skipped.
	 */
	@N
	Event event(PlatformEventConstants.SEVERITY severity, Enum<?> source, BasicEvent event);

	@N
	Event eventInfo(Enum<?> source, BasicEvent event);

	@N
	Event eventWarning(Enum<?> source, BasicEvent event);

	@N
	Event eventError(Enum<?> source, BasicEvent event);

	@N
	Event alarmInfo(Enum<?> source, BasicEvent event);

	@N
	Event alarmWarning(Enum<?> source, BasicEvent event);

	@N
	Event alarmError(Enum<?> source, BasicEvent event);

	/**
	 * Raises the alarm only when no undismissed alarm of the same name and item is there yet;
	 * returns the existing one otherwise.
	 */
	@N
	Event alarmWarningLazy(Enum<?> source, BasicEvent event);

	void updateProgressAndDescription(Event event, int progress, @N String description) throws EventServiceException;

	void dismissAlarmsWithName(Class<?>... eventClasses);

	void dismissAlarmsWithName(String... eventNames);

	/**
	 * Dismisses the item's alarms of these classes.
	 */
	void dismissAlarmsWithName(Identifiable item, Class<?>... eventClasses);

	void dismissAlarm(@N Event event);

	void dismissAlarms(List<Long> eventIds);

	boolean exist(Class<?> eventClass);

	boolean existNotDismissed(Class<?> eventClass);

	boolean existNotDismissed(Identifiable item, Class<?> eventClass);

	boolean existNotDismissed(Long rParam, Long lParam, Class<?> eventClass);

	@N
	Event getLastEventFor(Identifiable item, Class<?> eventClass);

	/**
	 * Dismisses the item's alarms: all of them, or those of the given classes.
	 */
	void clearAlarmsForItem(Identifiable item, Class<?>... eventClasses);

	/**
	 * Dismisses the item's alarms except those of the given classes.
	 */
	void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class<?>... preservedEventClasses);

	void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class<?>... eventClasses);

	void clearAlarmsByLRParam(Long lParam, Long rParam);

	/**
	 * Deletes (not only dismisses) the alarms with these parameters.
	 */
	void removeAlarmsByLRParam(Long lParam, Long rParam);

	// ---------------------------------------------------------------- listeners

	/**
	 * Registers the EventListener methods of the object.
	 */
	void addListenersForInstance(Object instance);

	/**
	 * Registers a listener for the events of a class; Event.class (the stored record) means every
	 * event.
	 */
	void on(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener);

	void un(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener);

	/**
	 * Events raised by this thread reach no listener until resumeListeners.
	 */
	void suspendListeners();

	void resumeListeners();
}
