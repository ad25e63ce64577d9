/*
 * Schedules periodic event maintenance for the master tenant and keeps a set of event names to
 * skip, taken from a setting. When the master tenant starts, it registers this instance's event
 * listeners and loads the skip list from settings. On every master-tenant enable it queues two
 * unique, silent periodic tasks: one runs the expired-event cleanup operation and one runs the
 * digest email operation. Later changes to the same setting on the master tenant replace the skip
 * set through the listener. Support data collection is handed straight to its operation.
 */
package com.company.product.services.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.core.operations.CollectEventSupportDataOperation;
import com.company.product.services.event.core.operations.CreateDigestEmailOperation;
import com.company.product.services.event.core.operations.KillExpiredEventsOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EventMaintenanceService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private CreateDigestEmailOperation createDigestEmailOperation;

	@Autowired
	private CollectEventSupportDataOperation collectEventSupportDataOperation;

	@Autowired
	private KillExpiredEventsOperation killExpiredEventsOperation;

	@Autowired
	private EventService eventService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Always replaced as a whole set and never changed in place, so volatile is enough for readers
	 * on other threads to see either the old set or the new one. It is null when the setting is
	 * missing or empty.
	 */
	@Getter
	private volatile Set<String> skippedEvents;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Runs only on the master tenant's startup, so a later enable that is not a startup
		// neither registers the listeners again nor reloads the skip list.
		if (request.isStartup() && request.isMasterTenant()) {
			eventService.addListenersForInstance(this);

			initializeSkippedEvents();
		}
		if (request.isMasterTenant()) {
			String name = Lang.get("service.event.task.name");
			// The localized task name is used both for the queue entry and as the schedule name,
			// and each call builds a schedule with a fresh random UUID. The schedule is of type
			// HOUR with a value of 6, and the closure ignores its update argument.
			taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent(),
					(TaskClosure) (update) -> killExpiredEventsOperation.run());
		}

		if (request.isMasterTenant()) {
			String digestEmailTaskName = Lang.get("services.event.task.create.digest.emails");
			// Same pattern as the cleanup task, but with a schedule of type SECOND and a value of
			// 20.
			taskExecutorService.queueUnique(digestEmailTaskName, BasicAccountInfo.createMasterSystem(), Schedule.createPeriodical(UUID.randomUUID(), digestEmailTaskName, ScheduleConstants.EveryType.SECOND, 20, null).beSilent(),
					(TaskClosure) (update) -> createDigestEmailOperation.run());
		}
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		// Ignores every other setting, and ignores this one on non-master tenants.
		if (!"system.event.skip.creating.event.list".equals(event.getName()) || !MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		String value = event.getNewValue();

		applySkippedEvents(value);
	}

	private void initializeSkippedEvents() {
		try {
			String value = settingsService.getValue("system.event.skip.creating.event.list");
			applySkippedEvents(value);
		} catch (Exception e) {
			// A failed read is reported and not rethrown, so tenant enable goes on and
			// skippedEvents keeps its previous value, which is null at startup.
			alerter.error(e);
		}
	}

	private void applySkippedEvents(String value) {
		// Splits on runs of whitespace, semicolons and commas, and duplicates collapse in the set.
		// For example "A, B;C,A" gives {A, B, C}, while a leading separator as in ",A" adds an
		// empty entry.
		skippedEvents = value != null && !value.isEmpty() ? new HashSet<>(Arrays.asList(value.split("[\\s;,]+"))) : null;
	}

	public EventSupportData collectSupportData() throws EventServiceException {
		return collectEventSupportDataOperation.run();
	}

}
