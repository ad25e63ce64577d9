/*
 * Central path for every event: fire logs the event, then stores it in its own write transaction
 * unless it is transient or named in the skip list, then dispatches it to annotated listener
 * methods and generic listeners, in that order. Listener registrations and custom loggers live in
 * concurrent maps shared by all threads, while the suspend counter is kept per thread. The
 * remaining methods query, dismiss or delete stored rows by name, lParam, rParam and job id, each
 * in a new transaction, and most of them log failures instead of throwing.
 */
package com.company.product.services.event.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Raises events and alarms: writes them to the log, stores them (unless transient) in the Events
 * table of the current tenant, and calls the listeners: the EventListener methods of registered
 * objects whose parameter type matches the event, and the generic listeners registered for the
 * event's class (or for Event.class, which receives every event with its stored record).
 * Listeners run in the raising thread; a failing listener is logged and does not stop the others.
 * <p>
 * An alarm (TYPE.ALARM) is kept once per name and item: raising it again while an undismissed one
 * exists updates that one. Events named in the setting "system.event.skip.creating.event.list"
 * are not stored.
 */
@Service
public class EventService {

	private static final Logger LOG = LogManager.getLogger("Main");

	@Autowired
	private GenericResolver gr;

	/**
	 * Injected lazily and read only by isSkipped, which also copes with it being null.
	 */
	@Autowired
	@Lazy
	private EventMaintenanceService eventMaintenanceService;

	/**
	 * Annotated listener methods keyed by their parameter type; the lists are copy-on-write, so
	 * dispatch can iterate over them while other threads register.
	 */
	private final Map<Class<?>, List<ListenerMethod>> listenerMethods = new ConcurrentHashMap<>();
	/**
	 * Identity wrappers of registered objects, so each object is registered once even when its own
	 * equals matches another object.
	 */
	private final Set<Object> registeredInstances = ConcurrentHashMap.newKeySet();
	/**
	 * Generic listeners keyed by the event class they were added for; the Event.class key catches
	 * every event.
	 */
	private final Map<Class<?>, List<GenericEventListener<? extends BasicEvent>>> genericListeners = new ConcurrentHashMap<>();
	private final Map<Class<?>, Alerter> customAlerters = new ConcurrentHashMap<>();
	/**
	 * Per-thread nesting count of suspendListeners calls; dispatch is skipped while it is above
	 * zero.
	 */
	private final ThreadLocal<Integer> suspended = ThreadLocal.withInitial(() -> 0);

	private record ListenerMethod(Object target, Method method) {
	}

	// ---------------------------------------------------------------- listeners

	/**
	 * Registers every method of the object (of its class and superclasses, private ones too)
	 * annotated with EventListener and taking one parameter. Registering the same object twice
	 * has no effect.
	 */
	public void addListenersForInstance(Object instance) {
		// add returns false for an object already seen, which makes a second registration a no-op.
		if (instance == null || !registeredInstances.add(identity(instance))) {
			return;
		}
		// Walks from the concrete class up to, but not including, Object, so listeners declared in
		// superclasses are found too.
		for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Bridge methods are skipped so that a generic listener override is not registered
				// a second time under its erased parameter type.
				if (!method.isAnnotationPresent(EventListener.class) || method.getParameterCount() != 1 || method.isBridge()) {
					continue;
				}
				// Needed so that private listener methods can be invoked by reflection.
				method.setAccessible(true);
				Class<?> eventType = method.getParameterTypes()[0];
				listenerMethods.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(new ListenerMethod(instance, method));
			}
		}
	}

	private static Object identity(Object instance) {
		// Equality and hash rest on System.identityHashCode of the wrapped object and ignore that
		// object's own equals and hashCode.
		return new Object() {
			@Override
			public boolean equals(Object o) {
				return o != null && o.hashCode() == hashCode();
			}

			@Override
			public int hashCode() {
				return System.identityHashCode(instance);
			}
		};
	}

	public void on(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener) {
		List<GenericEventListener<? extends BasicEvent>> list = genericListeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>());
		// contains uses the listener's equals, so adding an equal listener twice keeps only one
		// copy.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public void un(Class<?> eventClass, GenericEventListener<? extends BasicEvent> listener) {
		List<GenericEventListener<? extends BasicEvent>> list = genericListeners.get(eventClass);
		if (list != null) {
			list.remove(listener);
		}
	}

	/**
	 * Calls nest: two suspends need two resumes before listeners run again on this thread. Only
	 * dispatch is affected; logging and storing go on.
	 */
	public void suspendListeners() {
		suspended.set(suspended.get() + 1);
	}

	public void resumeListeners() {
		// Clamped so that an extra resume cannot push the count below zero.
		suspended.set(Math.max(0, suspended.get() - 1));
	}

	/**
	 * Events of these classes are logged through the given alerter instead of the main log.
	 */
	public void setCustomAlerterFor(Alerter alerter, Class<?>[] eventClasses) {
		for (Class<?> eventClass : eventClasses) {
			// A later call for the same class replaces the earlier alerter; subclasses without
			// their own entry inherit it through findCustomAlerter.
			customAlerters.put(eventClass, alerter);
		}
	}

	// ---------------------------------------------------------------- raising

	@N
	public Event eventInfo(Enum<?> source, BasicEvent event) {
		// Shortcut for an INFO event with no lazy reuse, no thread job info and the main log.
		return fire(PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.TYPE.EVENT, source, event, false, null, null);
	}

	/**
	 * Logs, stores and dispatches an event. jobInfo (the raising thread's, may be null) is used
	 * when the event brings none; logger receives the log line (null for the main log). Returns
	 * the stored record, or null when the event is transient or skipped.
	 */
	@N
	public Event fire(PlatformEventConstants.SEVERITY severity, PlatformEventConstants.TYPE type, @N Enum<?> source, BasicEvent event, boolean lazy,
			@N EventJobInfo threadJobInfo, @N Alerter logger) {
		EventObject meta = event.getClass().getAnnotation(EventObject.class);
		String name = getName(event);
		boolean isTransient = isTransient(event, meta);
		boolean silent = meta != null && meta.isSilent();

		// Silent events skip only the log line; they are still stored and dispatched.
		if (!silent) {
			log(severity, type, source, event, logger);
		}

		Event stored = null;
		if (!isTransient && !isSkipped(name)) {
			try {
				// A storage failure is logged and leaves stored null, so listeners still run and
				// the caller gets null.
				stored = store(severity, type, source, event, meta, name, lazy, threadJobInfo);
			} catch (Throwable t) {
				LOG.error("Cannot store event " + name + ": " + t.getMessage(), t);
			}
		}
		// Dispatch runs after storing so that generic listeners receive the stored record.
		dispatch(source, event, stored);
		return stored;
	}

	private boolean isTransient(BasicEvent event, @N EventObject meta) {
		// A non-null answer from the event itself wins over the annotation; with neither, the
		// event is stored.
		if (event instanceof TransientAware transientAware && transientAware.getTransient() != null) {
			return transientAware.getTransient();
		}
		return meta != null && meta.isTransient();
	}

	private boolean isSkipped(String name) {
		try {
			Set<String> skipped = eventMaintenanceService == null ? null : eventMaintenanceService.getSkippedEvents();
			return skipped != null && skipped.contains(name);
		} catch (RuntimeException e) {
			// If the skip list cannot be read, the event is stored rather than dropped.
			return false;
		}
	}

	private void log(PlatformEventConstants.SEVERITY severity, PlatformEventConstants.TYPE type, @N Enum<?> source, BasicEvent event, @N Alerter logger) {
		Alerter custom = findCustomAlerter(event.getClass());
		Alerter target = custom != null ? custom : logger;
		// Example line: "ALARM ERROR TRANSPORTER: " followed by the English text; the source part
		// is left out when source is null.
		String line = type + " " + severity + (source == null ? "" : " " + source.name()) + ": " + event.toEnglishString();
		if (target != null) {
			// A custom or passed-in alerter always gets the line at info level, whatever the
			// severity.
			target.info(line);
			return;
		}
		switch (severity) {
			case ERROR -> LOG.error(line);
			case WARNING -> LOG.warn(line);
			case DEBUG -> LOG.debug(line);
			default -> LOG.info(line);
		}
	}

	@N
	private Alerter findCustomAlerter(Class<?> eventClass) {
		// Walks the superclass chain, so the nearest class that has an alerter wins.
		for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
			Alerter alerter = customAlerters.get(c);
			if (alerter != null) {
				return alerter;
			}
		}
		return null;
	}

	private Event store(PlatformEventConstants.SEVERITY severity, PlatformEventConstants.TYPE type, @N Enum<?> source, BasicEvent event, @N EventObject meta, String name,
			boolean lazy, @N EventJobInfo threadJobInfo) throws Exception {
		Long lParam = event instanceof ParameterAware pa ? pa.getLParam() : null;
		Long rParam = event instanceof ParameterAware pa ? pa.getRParam() : null;
		EventJobInfo jobInfo = event instanceof JobAware ja && ja.getJobInfo() != null ? ja.getJobInfo() : threadJobInfo;
		String relatedVids = event instanceof RelatedEntityAware related && related.getRelatedVids() != null ? String.join(",", related.getRelatedVids()) : null;
		// Alarms are always unique; plain events are unique only when unique is set in
		// EventObject.
		boolean unique = type == PlatformEventConstants.TYPE.ALARM || (meta != null && meta.unique());

		// A one-element array lets the lambda hand the saved record out of the transaction.
		Event[] result = new Event[1];
		gr.writeInNew(() -> {
			DateTime now = DateTime.now();
			Event record = null;
			if (unique) {
				// an alarm without parameters is its job run's over its related items: another run's or item's keeps its own row
				record = lParam != null || rParam != null ? findLatest(name, lParam, rParam, true)
						: findLatest(name, null, null, true, "jobId", jobInfo == null ? null : jobInfo.getJobId(),
								"jobExecutionId", jobInfo == null ? null : jobInfo.getJobExecutionId(), "relatedVids", relatedVids);
				// Lazy firing returns the existing undismissed row untouched, without updating its
				// time or text.
				if (record != null && lazy) {
					result[0] = record;
					return;
				}
			}
			if (record == null) {
				// Only a new row gets an added time and dismissed false; a reused row keeps its
				// added time.
				record = new Event().setAdded(now).setDismissed(false);
			}
			record.setEventUuid(meta == null ? null : meta.uuid())
					.setName(name)
					.setSeverity(severity)
					.setType(type)
					.setSource(toSource(source))
					.setUpdated(now)
					.setDismissible(meta == null || meta.dismissible())
					.setLParam(lParam)
					.setRParam(rParam);
			if (event instanceof TitleAware titleAware) {
				record.setTitle(titleAware.getTitle()).setEnglishTitle(titleAware.getEnglishTitle());
			}
			if (event instanceof DescriptionAware descriptionAware) {
				record.setDescription(descriptionAware.getDescription()).setEnglishDescription(descriptionAware.getEnglishDescription());
			}
			// A reused row keeps its earlier title when the event gives none; a new row falls back
			// to the event name for both titles.
			if (record.getTitle() == null) {
				record.setTitle(name).setEnglishTitle(name);
			}
			// The event's own job info took precedence over the thread's above; with neither, the
			// job fields stay as they are.
			if (jobInfo != null) {
				record.setJobId(jobInfo.getJobId()).setJobExecutionId(jobInfo.getJobExecutionId()).setTriggeredByUserId(jobInfo.getInitiatedByUserId());
			}
			if (relatedVids != null) {
				record.setRelatedVids(relatedVids);
			}
			if (event instanceof CustomInfoAware customInfoAware) {
				record.setCustomInfo(customInfoAware.getCustomInfo());
			}
			if (event instanceof AbstractEvent abstractEvent) {
				record.setErrorCode(abstractEvent.getErrorCode());
			}
			result[0] = gr.save(record);
		});
		return result[0];
	}

	private static EventConstants.SOURCE toSource(@N Enum<?> source) {
		// Example: any enum constant named TRANSPORTER maps to SOURCE.TRANSPORTER by its name; a
		// name with no match, or null, gives DEFAULT.
		if (source instanceof EventConstants.SOURCE s) {
			return s;
		}
		if (source != null) {
			for (EventConstants.SOURCE s : EventConstants.SOURCE.values()) {
				if (s.name().equals(source.name())) {
					return s;
				}
			}
		}
		return EventConstants.SOURCE.DEFAULT;
	}

	private void dispatch(@N Enum<?> source, BasicEvent event, @N Event stored) {
		if (suspended.get() > 0) {
			return;
		}
		// Keys match by isInstance, so a listener for a supertype also receives subtype events,
		// and an event matching several keys reaches the listeners of each key.
		for (Map.Entry<Class<?>, List<ListenerMethod>> entry : listenerMethods.entrySet()) {
			if (!entry.getKey().isInstance(event)) {
				continue;
			}
			for (ListenerMethod listener : entry.getValue()) {
				try {
					listener.method().invoke(listener.target(), event);
				} catch (InvocationTargetException e) {
					LOG.error("Event listener " + listener.method() + " failed on " + event.getClass().getSimpleName(), e.getCause());
				} catch (Throwable t) {
					LOG.error("Event listener " + listener.method() + " failed on " + event.getClass().getSimpleName(), t);
				}
			}
		}
		for (Map.Entry<Class<?>, List<GenericEventListener<? extends BasicEvent>>> entry : genericListeners.entrySet()) {
			// Listeners under Event.class get every event, whatever its class.
			if (entry.getKey() != Event.class && !entry.getKey().isInstance(event)) {
				continue;
			}
			for (GenericEventListener<? extends BasicEvent> listener : entry.getValue()) {
				try {
					@SuppressWarnings("unchecked")
					GenericEventListener<BasicEvent> l = (GenericEventListener<BasicEvent>) listener;
					l.onEvent(source, event, stored);
				} catch (Throwable t) {
					LOG.error("Event listener failed on " + event.getClass().getSimpleName(), t);
				}
			}
		}
	}

	// ---------------------------------------------------------------- stored events

	/**
	 * The name events of this class are stored under: the EventObject id, or the simple class
	 * name when it has none.
	 */
	public static String getName(Class<?> eventClass) {
		EventObject meta = eventClass.getAnnotation(EventObject.class);
		// An empty id counts as no id.
		return meta != null && !meta.id().isEmpty() ? meta.id() : eventClass.getSimpleName();
	}

	public static String getName(BasicEvent event) {
		// A name supplied by the event itself overrides the class-based name, so one class can be
		// stored under several names.
		if (event instanceof NameAware nameAware && nameAware.getName() != null) {
			return nameAware.getName();
		}
		return getName(event.getClass());
	}

	/**
	 * Stores the progress (and the description, when given) of a recorded event.
	 *
	 * @throws EventServiceException when the event cannot be updated
	 */
	public void updateProgressAndDescription(@N Event event, int progress, @N String description) throws EventServiceException {
		// Events never stored have no row to update and are ignored.
		if (event == null || event.getId() == null) {
			return;
		}
		try {
			gr.writeInNew(() -> {
				Event record = gr.get(Event.class, event.getId());
				// If the row is gone, nothing is written, but the in-memory event below is still
				// updated.
				if (record != null) {
					record.setProgress(progress).setUpdated(DateTime.now());
					if (description != null) {
						record.setDescription(description).setEnglishDescription(description);
					}
					gr.save(record);
				}
			});
			// The passed object is changed only after the transaction has succeeded.
			event.setProgress(progress);
			if (description != null) {
				event.setDescription(description);
			}
		} catch (Throwable t) {
			// Wraps any failure, including the transaction's, together with the event id.
			throw new EventServiceException("Cannot update event " + event.getId(), t);
		}
	}

	public boolean exist(Class<?> eventClass) {
		return count(eventClass, null, null, false) > 0;
	}

	public boolean existNotDismissed(Class<?> eventClass) {
		return count(eventClass, null, null, true) > 0;
	}

	public boolean existNotDismissed(Identifiable item, Class<?> eventClass) {
		// The item's id is matched as lParam and its inventory type uuid as rParam, the same pair
		// the clear methods use.
		return count(eventClass, item.getId(), typeUuidOf(item), true) > 0;
	}

	public boolean existNotDismissed(Long rParam, Long lParam, Class<?> eventClass) {
		// The parameters arrive in the order rParam, lParam and are passed to count in its lParam,
		// rParam order.
		return count(eventClass, lParam, rParam, true) > 0;
	}

	@N
	public Event getLastEventFor(Identifiable item, Class<?> eventClass) {
		try {
			Event[] result = new Event[1];
			// Dismissed rows are included; a read failure gives null, just like no match.
			gr.readInNew(() -> result[0] = findLatest(getName(eventClass), item.getId(), typeUuidOf(item), false));
			return result[0];
		} catch (Throwable t) {
			LOG.error("Cannot read events", t);
			return null;
		}
	}

	public void dismissAlarmsWithName(Class<?>... eventClasses) {
		dismissAlarmsWithName(names(eventClasses).toArray(new String[0]));
	}

	public void dismissAlarmsWithName(String... eventNames) {
		if (eventNames == null || eventNames.length == 0) {
			return;
		}
		// Null lParam, rParam and job id leave those fields unrestricted.
		dismissWhere(null, null, null, new HashSet<>(Arrays.asList(eventNames)), null);
	}

	public void dismissAlarmsWithName(Identifiable item, Class<?>... eventClasses) {
		dismissWhere(item.getId(), typeUuidOf(item), null, names(eventClasses), null);
	}

	public void dismissAlarm(@N Event event) {
		if (event != null && event.getId() != null) {
			dismissAlarms(List.of(event.getId()));
			event.setDismissed(true);
		}
	}

	public void dismissAlarms(@N List<Long> eventIds) {
		if (eventIds == null || eventIds.isEmpty()) {
			return;
		}
		try {
			gr.writeInNew(() -> {
				for (Event record : gr.get(Event.class, eventIds)) {
					record.setDismissed(true).setUpdated(DateTime.now());
					gr.save(record);
				}
			});
		} catch (Throwable t) {
			LOG.error("Cannot dismiss alarms " + eventIds, t);
		}
	}

	public void clearAlarmsForItem(Identifiable item, Class<?>... eventClasses) {
		// With no classes given, every undismissed alarm of the item is dismissed.
		Set<String> names = eventClasses == null || eventClasses.length == 0 ? null : names(eventClasses);
		dismissWhere(item.getId(), typeUuidOf(item), null, names, null);
	}

	public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class<?>... preservedEventClasses) {
		// Every undismissed alarm of the item is dismissed except those whose name belongs to a
		// preserved class.
		dismissWhere(item.getId(), typeUuidOf(item), null, null, names(preservedEventClasses));
	}

	public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class<?>... eventClasses) {
		Set<String> names = eventClasses == null || eventClasses.length == 0 ? null : names(eventClasses);
		dismissWhere(lParam, type.getTypeUuid(), null, names, null);
	}

	public void clearAlarmsByLRParam(Long lParam, Long rParam) {
		// Dismisses rather than deletes; a null parameter is not used as a filter.
		dismissWhere(lParam, rParam, null, null, null);
	}

	public void removeAlarmsByLRParam(Long lParam, Long rParam) {
		try {
			// Unlike the clear methods, this deletes the rows, whether they are dismissed or not.
			gr.writeInNew(() -> gr.removeByAttribute(Event.class, null, "lParam", lParam, "rParam", rParam, "type", PlatformEventConstants.TYPE.ALARM));
		} catch (Throwable t) {
			LOG.error("Cannot remove alarms", t);
		}
	}

	/**
	 * Hides (dismiss true) or shows again (false) the alarms of a job, for instance while it is
	 * disabled.
	 */
	public void toggleJobAlarms(boolean dismiss, Long jobId) {
		try {
			gr.writeInNew(() -> {
				for (Event record : gr.getMultipleByAttribute(Event.class, null, "jobId", jobId, "type", PlatformEventConstants.TYPE.ALARM)) {
					// A row with no dismissible value counts as dismissible. Rows are updated
					// whatever their current state, so passing false also shows again alarms that
					// were dismissed by hand.
					if (record.getDismissible() == null || record.getDismissible()) {
						record.setDismissed(dismiss).setUpdated(DateTime.now());
						gr.save(record);
					}
				}
			});
		} catch (Throwable t) {
			LOG.error("Cannot toggle alarms of job " + jobId, t);
		}
	}

	/**
	 * Dismisses the alarms of a job: those of the given classes, or all when none are given.
	 * With removeEvents, the job's plain events are deleted as well.
	 */
	public void clearJobAlarms(@N Collection<Class<?>> eventClasses, boolean removeEvents, Long jobId) {
		// With no classes given, all of the job's undismissed alarms are dismissed.
		Set<String> names = eventClasses == null || eventClasses.isEmpty() ? null : names(eventClasses.toArray(new Class<?>[0]));
		dismissWhere(null, null, jobId, names, null);
		if (removeEvents) {
			try {
				gr.writeInNew(() -> gr.removeByAttribute(Event.class, null, "jobId", jobId, "type", PlatformEventConstants.TYPE.EVENT));
			} catch (Throwable t) {
				LOG.error("Cannot remove events of job " + jobId, t);
			}
		}
	}

	private void dismissWhere(@N Long lParam, @N Long rParam, @N Long jobId, @N Set<String> names, @N Set<String> excludedNames) {
		try {
			gr.writeInNew(() -> {
				// Attributes are pairs of name and value; every query here is limited to
				// undismissed alarms.
				List<Object> attributes = new ArrayList<>(List.of("type", PlatformEventConstants.TYPE.ALARM, "dismissed", false));
				if (lParam != null) {
					attributes.addAll(List.of("lParam", lParam));
				}
				if (rParam != null) {
					attributes.addAll(List.of("rParam", rParam));
				}
				if (jobId != null) {
					attributes.addAll(List.of("jobId", jobId));
				}
				if (names != null) {
					attributes.addAll(List.of("name", new ArrayList<>(names)));
				}
				for (Event record : gr.getMultipleByAttribute(Event.class, null, attributes.toArray())) {
					// Excluded names are filtered here in memory, not in the query.
					if (excludedNames != null && excludedNames.contains(record.getName())) {
						continue;
					}
					record.setDismissed(true).setUpdated(DateTime.now());
					gr.save(record);
				}
			});
		} catch (Throwable t) {
			LOG.error("Cannot dismiss alarms", t);
		}
	}

	private int count(Class<?> eventClass, @N Long lParam, @N Long rParam, boolean notDismissedOnly) {
		try {
			// A null lParam or rParam is left out of the filter; for example, when typeUuidOf
			// gives null, the count covers rows of every item type with that id.
			List<Object> attributes = new ArrayList<>(List.of("name", getName(eventClass)));
			if (lParam != null) {
				attributes.addAll(List.of("lParam", lParam));
			}
			if (rParam != null) {
				attributes.addAll(List.of("rParam", rParam));
			}
			if (notDismissedOnly) {
				attributes.addAll(List.of("dismissed", false));
			}
			return gr.getInstanceCount(Event.class, null, attributes.toArray());
		} catch (Throwable t) {
			LOG.error("Cannot count events", t);
			// A failed count reads as zero, so the exist methods answer false.
			return 0;
		}
	}

	@N
	private Event findLatest(String name, @N Long lParam, @N Long rParam, boolean notDismissedOnly, Object... moreAttributes) {
		List<Object> attributes = new ArrayList<>(List.of("name", name));
		// Unlike count, lParam and rParam are always part of the filter, null values included.
		attributes.addAll(Arrays.asList("lParam", lParam, "rParam", rParam));
		attributes.addAll(Arrays.asList(moreAttributes));
		if (notDismissedOnly) {
			attributes.addAll(List.of("dismissed", false));
		}
		// Sorted by id descending and limited to one result, so the newest matching row is
		// returned.
		return gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1), attributes.toArray());
	}

	private static Set<String> names(@N Class<?>[] eventClasses) {
		Set<String> names = new HashSet<>();
		if (eventClasses != null) {
			for (Class<?> c : eventClasses) {
				names.add(getName(c));
			}
		}
		return names;
	}

	@N
	private static Long typeUuidOf(Identifiable item) {
		try {
			// Any runtime failure while resolving the type gives null, which count and
			// dismissWhere then leave out of their filters.
			return InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
