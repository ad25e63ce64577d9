/*
 * Writes log lines through a logger named after the alerter and sends every throwable it writes to
 * a shared exception logger, tagged with that name; events, alarms, alarm queries and listener
 * calls are passed on to an EventService. Message text goes through Lang.getEnglish, and
 * throwables among the arguments are taken out first so their stack traces can be logged. The log
 * prefix and job info live in static thread-locals, so every instance on a thread sees the same
 * context, and a reused thread keeps it until it is reset.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alerter: writes log lines to its named logger (l7 lines are rendered in English from the
 * message bundle), writes exceptions with their stack traces to the exception logger as well, and
 * raises events and alarms through the EventService. The log prefix and job info are kept per
 * thread and shared by all alerters, so a thread's context shows in every log it writes.
 */
public class AlerterImpl implements Alerter<EventConstants.SOURCE> {

	/**
	 * Static and volatile so the setters below can swap them at run time and every thread and
	 * instance sees the new one; defaultLogger is used only by logExceptionStatic, while
	 * exceptionLogger also receives each throwable written by any instance.
	 */
	private static volatile Logger defaultLogger = LoggerFactory.getLogger("Main");
	private static volatile Logger exceptionLogger = LoggerFactory.getLogger("Exception");

	/**
	 * Static, so a prefix or job info set through one alerter applies to all alerters on the same
	 * thread.
	 */
	private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<>();
	private static final ThreadLocal<EventJobInfo> JOB_INFO = new ThreadLocal<>();

	private final String name;
	private final Logger logger;
	@N
	private final EventService eventService;

	/**
	 * The name chooses the logger and also tags this alerter's entries in the exception log;
	 * eventService may be null when only logging is needed.
	 */
	public AlerterImpl(String name, @N EventService eventService) {
		this.name = name;
		this.logger = LoggerFactory.getLogger(name);
		this.eventService = eventService;
	}

	public static void setDefaultLoggerStatic(Logger logger) {
		defaultLogger = logger;
	}

	public static void setExceptionLoggerStatic(Logger logger) {
		exceptionLogger = logger;
	}

	/**
	 * Writes an exception to the main and the exception log, for code that has no alerter.
	 */
	public static void logExceptionStatic(Level level, @N Throwable throwable) {
		if (throwable == null) {
			return;
		}
		String message = String.valueOf(throwable);
		// isMoreSpecificThan holds for the level itself and any more severe one, so ERROR and
		// FATAL log as error, WARN as warn, and INFO, DEBUG or TRACE as info; Level.DEBUG, for
		// example, gives an info line in the main log.
		if (level.isMoreSpecificThan(Level.ERROR)) {
			defaultLogger.error(message, throwable);
		} else if (level.isMoreSpecificThan(Level.WARN)) {
			defaultLogger.warn(message, throwable);
		} else {
			defaultLogger.info(message, throwable);
		}
		// Whatever the level, the exception log gets the entry at error level with the stack
		// trace.
		exceptionLogger.error(message, throwable);
	}

	public String getName() {
		return name;
	}

	// ---------------------------------------------------------------- log lines

	@Override
	public void l7debug(String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.DEBUG, null, key, arguments);
	}

	@Override
	public void l7debug(Options options, String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.DEBUG, options, key, arguments);
	}

	@Override
	public void l7info(String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.INFO, null, key, arguments);
	}

	@Override
	public void l7info(Options options, String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.INFO, options, key, arguments);
	}

	@Override
	public void l7warn(String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.WARNING, null, key, arguments);
	}

	@Override
	public void l7warn(Options options, String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.WARNING, options, key, arguments);
	}

	@Override
	public void l7error(String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.ERROR, null, key, arguments);
	}

	@Override
	public void l7error(Options options, String key, Object... arguments) {
		l7(PlatformEventConstants.SEVERITY.ERROR, options, key, arguments);
	}

	@Override
	public void l7(PlatformEventConstants.SEVERITY severity, @N Options options, String key, Object... arguments) {
		// Checked before the bundle lookup so a disabled level costs nothing; at a disabled level
		// even throwables among the arguments reach neither log.
		if (!isEnabled(severity)) {
			return;
		}
		List<Throwable> throwables = new ArrayList<>();
		// withoutThrowables fills the throwables list as it goes, so it must run before write
		// reads that list.
		String text = Lang.getEnglish(key, withoutThrowables(arguments, throwables));
		write(severity, prefix(options) + text, throwables);
	}

	@Override
	public void info(String message) {
		write(PlatformEventConstants.SEVERITY.INFO, prefix(null) + message, List.of());
	}

	@Override
	public void info(Options options, String message) {
		write(PlatformEventConstants.SEVERITY.INFO, prefix(options) + message, List.of());
	}

	@Override
	public void warn(String message, Object... arguments) {
		List<Throwable> throwables = new ArrayList<>();
		// Same path as l7 but with no level check, so the message is rendered and any throwables
		// reach the exception log even when warnings are off.
		write(PlatformEventConstants.SEVERITY.WARNING, prefix(null) + render(message, withoutThrowables(arguments, throwables)), throwables);
	}

	@Override
	public void warn(Options options, String message) {
		write(PlatformEventConstants.SEVERITY.WARNING, prefix(options) + message, List.of());
	}

	@Override
	public void warn(@N Throwable throwable) {
		if (throwable == null) {
			return;
		}
		// The line shows the throwable's toString; passing it in the list adds its stack trace
		// here and an entry in the exception log.
		write(PlatformEventConstants.SEVERITY.WARNING, prefix(null) + throwable, List.of(throwable));
	}

	@Override
	public void error(@N Throwable throwable) {
		// The cast picks the Options overload; null options then fall back to the thread's prefix.
		error((Options) null, throwable);
	}

	@Override
	public void error(@N Options options, @N Throwable throwable) {
		if (throwable == null) {
			return;
		}
		write(PlatformEventConstants.SEVERITY.ERROR, prefix(options) + throwable, List.of(throwable));
	}

	@Override
	public void error(String message, Object... arguments) {
		List<Throwable> throwables = new ArrayList<>();
		write(PlatformEventConstants.SEVERITY.ERROR, prefix(null) + render(message, withoutThrowables(arguments, throwables)), throwables);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Logger getExceptionLogger() {
		return exceptionLogger;
	}

	@Override
	public OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity) {
		// Bytes are buffered until a newline and then decoded as UTF-8, so a character split over
		// several write calls comes out whole; each line goes straight to write and so gets no log
		// prefix.
		return new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				// A carriage return is dropped, so a CRLF ending gives one line: writing "a\r\nb"
				// logs "a" and keeps "b" buffered.
				if (b == '\n') {
					flushLine();
				} else if (b != '\r') {
					line.write(b);
				}
			}

			// flush is not overridden, so a partial line only comes out on close or the next
			// newline.
			@Override
			public void close() {
				if (line.size() > 0) {
					flushLine();
				}
			}

			private void flushLine() {
				AlerterImpl.this.write(severity, line.toString(StandardCharsets.UTF_8), List.of());
				line.reset();
			}
		};
	}

	/**
	 * A switch expression over an enum with no default must name every constant, so a new SEVERITY
	 * constant will not compile until it gets a case here.
	 */
	private boolean isEnabled(PlatformEventConstants.SEVERITY severity) {
		return switch (severity) {
			case DEBUG -> logger.isDebugEnabled();
			case INFO -> logger.isInfoEnabled();
			case WARNING -> logger.isWarnEnabled();
			case ERROR -> logger.isErrorEnabled();
		};
	}

	private void write(PlatformEventConstants.SEVERITY severity, String text, List<Throwable> throwables) {
		// Only the first throwable goes with the line in the named log, but each one gets its own
		// exception-log entry: two throwables among the arguments give one stack trace here and
		// two entries there, each tagged "[name] " before the text.
		Throwable throwable = throwables.isEmpty() ? null : throwables.get(0);
		switch (severity) {
			case DEBUG -> logger.debug(text, throwable);
			case INFO -> logger.info(text, throwable);
			case WARNING -> logger.warn(text, throwable);
			case ERROR -> logger.error(text, throwable);
		}
		for (Throwable t : throwables) {
			exceptionLogger.error("[" + name + "] " + text, t);
		}
	}

	/**
	 * Returns a new array of the same length with each throwable replaced by its message, possibly
	 * null, so placeholder positions still line up; for ("x", e) the result is ["x",
	 * e.getMessage()] and throwables gains e. A null array gives an empty one.
	 */
	private static Object[] withoutThrowables(@N Object[] arguments, List<Throwable> throwables) {
		if (arguments == null) {
			return new Object[0];
		}
		Object[] result = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] instanceof Throwable t) {
				throwables.add(t);
				result[i] = t.getMessage();
			} else {
				result[i] = arguments[i];
			}
		}
		return result;
	}

	/**
	 * A bundle key is rendered in English; a plain text is kept, followed by its arguments.
	 */
	private static String render(String message, Object[] arguments) {
		return Lang.getEnglish(message, arguments);
	}

	/**
	 * Given options replace the thread's prefix rather than add to it, so Options with no
	 * printable items give no prefix even when the thread has one.
	 */
	private static String prefix(@N Options options) {
		if (options != null) {
			return options.getPrefix();
		}
		String prefix = LOG_PREFIX.get();
		return prefix == null ? "" : prefix;
	}

	// ---------------------------------------------------------------- thread context

	@Override
	public void setLogPrefix(@N Options options) {
		// Null options, or options whose prefix is empty, clear the thread's prefix.
		setLogPrefix(options == null ? null : options.getPrefix());
	}

	@Override
	public void setLogPrefix(@N String prefix) {
		// Empty is removed, not stored, so getLogPrefix returns "" either way and a value from
		// getLogPrefix or replaceLogPrefix can be passed back here to restore the earlier state.
		if (prefix == null || prefix.isEmpty()) {
			LOG_PREFIX.remove();
		} else {
			LOG_PREFIX.set(prefix);
		}
	}

	@Override
	public String getLogPrefix() {
		String prefix = LOG_PREFIX.get();
		return prefix == null ? "" : prefix;
	}

	@Override
	public String replaceLogPrefix(@N Options options) {
		String previous = getLogPrefix();
		setLogPrefix(options);
		return previous;
	}

	@Override
	public void resetLogPrefix() {
		LOG_PREFIX.remove();
	}

	@Override
	public void setJobInfo(@N EventJobInfo jobInfo) {
		// Setting null leaves getJobInfo returning null, as after resetJobInfo.
		JOB_INFO.set(jobInfo);
	}

	@Override
	public EventJobInfo getJobInfo() {
		return JOB_INFO.get();
	}

	@Override
	public void resetJobInfo() {
		JOB_INFO.remove();
	}

	// ---------------------------------------------------------------- events and alarms

	private EventService events() {
		// Each delegating method below calls this first, so none of them reaches the service when
		// it is null.
		if (eventService == null) {
			throw new IllegalStateException("alerter " + name + " has no event service");
		}
		return eventService;
	}

	private Event raise(PlatformEventConstants.SEVERITY severity, PlatformEventConstants.TYPE type, Enum<?> source, BasicEvent event, boolean lazy) {
		// The job info is read from the calling thread at the moment of raising and handed to the
		// service with this alerter; lazy is true only for alarmWarningLazy.
		return events().fire(severity, type, source, event, lazy, JOB_INFO.get(), this);
	}

	@Override
	public Event event(PlatformEventConstants.SEVERITY severity, Enum<?> source, BasicEvent event) {
		// The caller picks the severity, but the type is always EVENT, never ALARM.
		return raise(severity, PlatformEventConstants.TYPE.EVENT, source, event, false);
	}

	@Override
	public Event eventInfo(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.TYPE.EVENT, source, event, false);
	}

	@Override
	public Event eventWarning(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.TYPE.EVENT, source, event, false);
	}

	@Override
	public Event eventError(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.TYPE.EVENT, source, event, false);
	}

	@Override
	public Event alarmInfo(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.TYPE.ALARM, source, event, false);
	}

	@Override
	public Event alarmWarning(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.TYPE.ALARM, source, event, false);
	}

	@Override
	public Event alarmError(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.TYPE.ALARM, source, event, false);
	}

	@Override
	public Event alarmWarningLazy(Enum<?> source, BasicEvent event) {
		return raise(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.TYPE.ALARM, source, event, true);
	}

	@Override
	public void updateProgressAndDescription(Event event, int progress, @N String description) throws EventServiceException {
		events().updateProgressAndDescription(event, progress, description);
	}

	@Override
	public void dismissAlarmsWithName(Class<?>... eventClasses) {
		events().dismissAlarmsWithName(eventClasses);
	}

	@Override
	public void dismissAlarmsWithName(String... eventNames) {
		events().dismissAlarmsWithName(eventNames);
	}

	@Override
	public void dismissAlarmsWithName(Identifiable item, Class<?>... eventClasses) {
		events().dismissAlarmsWithName(item, eventClasses);
	}

	@Override
	public void dismissAlarm(@N Event event) {
		events().dismissAlarm(event);
	}

	@Override
	public void dismissAlarms(List<Long> eventIds) {
		events().dismissAlarms(eventIds);
	}

	@Override
	public boolean exist(Class<?> eventClass) {
		return events().exist(eventClass);
	}

	@Override
	public boolean existNotDismissed(Class<?> eventClass) {
		return events().existNotDismissed(eventClass);
	}

	@Override
	public boolean existNotDismissed(Identifiable item, Class<?> eventClass) {
		return events().existNotDismissed(item, eventClass);
	}

	@Override
	public boolean existNotDismissed(Long rParam, Long lParam, Class<?> eventClass) {
		return events().existNotDismissed(rParam, lParam, eventClass);
	}

	@Override
	public Event getLastEventFor(Identifiable item, Class<?> eventClass) {
		return events().getLastEventFor(item, eventClass);
	}

	@Override
	public void clearAlarmsForItem(Identifiable item, Class<?>... eventClasses) {
		events().clearAlarmsForItem(item, eventClasses);
	}

	@Override
	public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class<?>... preservedEventClasses) {
		events().clearAlarmsWithPreservedEventsForItem(item, preservedEventClasses);
	}

	@Override
	public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class<?>... eventClasses) {
		events().clearAlarmsForItemByLParamAndType(lParam, type, eventClasses);
	}

	@Override
	public void clearAlarmsByLRParam(Long lParam, Long rParam) {
		events().clearAlarmsByLRParam(lParam, rParam);
	}

	@Override
	public void removeAlarmsByLRParam(Long lParam, Long rParam) {
		events().removeAlarmsByLRParam(lParam, rParam);
	}

	// ---------------------------------------------------------------- listeners

	@Override
	public void addListenersForInstance(Object instance) {
		events().addListenersForInstance(instance);
	}

	@Override
	public void on(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener) {
		events().on(eventClass, listener);
	}

	@Override
	public void un(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener) {
		events().un(eventClass, listener);
	}

	@Override
	public void suspendListeners() {
		events().suspendListeners();
	}

	@Override
	public void resumeListeners() {
		events().resumeListeners();
	}

	@Override
	public String toString() {
		return "Alerter{" + name + "}";
	}
}
