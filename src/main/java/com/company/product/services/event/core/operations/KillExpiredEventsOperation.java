/*
 * Deletes, in one bulk statement, stored rows last updated more than the configured number of days
 * ago that are plain events or dismissed; other rows stay whatever their age. A missing or
 * non-positive setting disables the purge, and failures go to the alerter.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Deletes the stored events older than the setting "system.events.store.days" (events only;
 * undismissed alarms are kept whatever their age). 0 or less keeps everything.
 */
@Component
public class KillExpiredEventsOperation {

	/**
	 * Used when the setting is not set.
	 */
	public static final int DEFAULT_STORE_DAYS = 60;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run() {
		try {
			// Falls back to DEFAULT_STORE_DAYS when the setting is unset; 0 or less stops here
			// with nothing deleted.
			Integer days = settingsService.getIntegerValue(SettingsConstants.SYSTEM_EVENTS_STORE_DAYS, DEFAULT_STORE_DAYS);
			if (days == null || days <= 0) {
				return;
			}
			// Example: with 60 days, a plain event last updated 61 days ago is deleted, one
			// updated 59 days ago is kept.
			DateTime limit = DateTime.now().minusDays(days);
			int[] removed = new int[1];
			gr.writeInNew(() -> removed[0] = sessionFactory.getCurrentSession()
					.createQuery("DELETE FROM Event e WHERE e.updated < :limit AND (e.type = :eventType OR e.dismissed = true)")
					.setParameter("limit", limit)
					.setParameter("eventType", com.company.product.services.event.PlatformEventConstants.TYPE.EVENT)
					.executeUpdate());
			// Logs only when something was deleted, with the count and the day limit.
			if (removed[0] > 0) {
				alerter.l7info("services.event.expired.removed", removed[0], days);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
