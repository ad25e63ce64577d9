/*
 * Fills an EventSupportData inside one read of the generic resolver: three counts of stored
 * events, then up to LATEST_EVENTS of the newest events copied into bundle entries. Any Throwable
 * from that work is wrapped in an EventServiceException, so callers handle one checked type.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventSupportData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the events part of a support bundle for the current tenant: counts, and the latest
 * events (newest first).
 */
@Component
public class CollectEventSupportDataOperation {

	/**
	 * How many of the latest events go into a bundle.
	 */
	public static final int LATEST_EVENTS = 1000;

	@Autowired
	private GenericResolver gr;

	public EventSupportData run() throws EventServiceException {
		try {
			EventSupportData data = new EventSupportData();
			gr.read(() -> {
				// The alarm count filters on type ALARM, and the not-dismissed count narrows that
				// same filter with dismissed = false.
				data.setTotalCount(gr.getInstanceCount(Event.class))
						.setAlarmCount(gr.getInstanceCount(Event.class, null, "type", PlatformEventConstants.TYPE.ALARM))
						.setNotDismissedAlarmCount(gr.getInstanceCount(Event.class, null, "type", PlatformEventConstants.TYPE.ALARM, "dismissed", false));
				// Sorting by id descending and taking range 0 to LATEST_EVENTS gives the highest
				// ids first without computing a total count.
				ListResult latest = gr.getListNoTotalCount(Event.class, Filter.create().withSort("id", false).withRange(0, LATEST_EVENTS));
				List<Event> events = latest.getList();
				for (Event event : events) {
					// English text is used when present, else the text in the raised language. A
					// null added time becomes 0 and a null dismissed flag becomes false, while
					// String.valueOf writes a null enum as "null".
					data.getLatestEvents().add(new EventSupportData.Entry().setId(event.getId())
							.setName(event.getName())
							.setSeverity(String.valueOf(event.getSeverity()))
							.setType(String.valueOf(event.getType()))
							.setSource(String.valueOf(event.getSource()))
							.setAdded(event.getAdded() == null ? 0 : event.getAdded().getMillis())
							.setTitle(event.getEnglishTitle() != null ? event.getEnglishTitle() : event.getTitle())
							.setDescription(event.getEnglishDescription() != null ? event.getEnglishDescription() : event.getDescription())
							.setDismissed(Boolean.TRUE.equals(event.getDismissed())));
				}
			});
			return data;
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}
}
