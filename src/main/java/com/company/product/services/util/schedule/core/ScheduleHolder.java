package com.company.product.services.util.schedule.core;

import com.company.product.services.util.schedule.model.ScheduleMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schedules of one tenant, by uuid.
 */
public class ScheduleHolder {

	private final AbstractScheduleService service;
	private final Map<String, ScheduleMetadata> uuidToSchedule = new LinkedHashMap<>();

	public ScheduleHolder(AbstractScheduleService service) {
		this.service = service;
	}

	public AbstractScheduleService getService() {
		return service;
	}

	/**
	 * The live map; callers hold the service's LOCK while using it.
	 */
	public Map<String, ScheduleMetadata> getUuidToSchedule() {
		return uuidToSchedule;
	}
}
