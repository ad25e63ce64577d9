package com.company.product.services.event.core.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The events part of a support bundle: counts and the latest events of the tenant (titles in
 * English).
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventSupportData {

	/**
	 * One stored event, as written to the bundle.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Entry {
		private Long id;
		private String name;
		private String severity;
		private String type;
		private String source;
		private long added;
		private String title;
		private String description;
		private boolean dismissed;
	}

	private int totalCount;
	private int alarmCount;
	private int notDismissedAlarmCount;
	private List<Entry> latestEvents = new ArrayList<>();
}
