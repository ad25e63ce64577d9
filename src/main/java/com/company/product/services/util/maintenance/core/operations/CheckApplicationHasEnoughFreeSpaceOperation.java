/*
 * Runs one free-space check and reports the result through alarms, and looks up the newest
 * error239 event. run measures usable space at the userdata folder, or at its parent when the
 * folder does not exist. It compares that with the configured minimum, then raises or dismisses
 * the alarm. queryLatestEventError239 reads the event table in a read transaction.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.EventError239;
import com.company.product.utils.RenderingUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks the free space of the disk holding the product's data (the userdata folder) against
 * the setting "system.product.min.free.space.byte" (4 GB by default): too little raises alarm
 * error239, enough again dismisses it.
 */
@Component
public class CheckApplicationHasEnoughFreeSpaceOperation {

	public static final String SETTING_MIN_FREE_SPACE = "system.product.min.free.space.byte";
	/**
	 * 4 × 1024³ = 4,294,967,296 bytes; the L suffix keeps the product in long, since it exceeds
	 * the int range.
	 */
	public static final long DEFAULT_MIN_FREE_SPACE = 4L * 1024 * 1024 * 1024;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run() throws MaintenanceServiceException {
		try {
			File folder = new File(UserdataSettingsServiceImpl.USERDATA_FOLDER).getAbsoluteFile();
			if (!folder.exists()) {
				// Falls back to the parent when the userdata folder does not exist yet, because
				// getUsableSpace gives 0 for a path that does not exist.
				folder = folder.getParentFile();
			}
			long free = folder.getUsableSpace();
			Long minimum = settingsService.getLongValue(SETTING_MIN_FREE_SPACE, DEFAULT_MIN_FREE_SPACE);
			// Falls back to the default again in case the settings call yields null.
			long min = minimum == null ? DEFAULT_MIN_FREE_SPACE : minimum;
			// Strictly less: exactly the minimum counts as enough and dismisses the alarm.
			if (free < min) {
				alerter.alarmWarning(EventConstants.SOURCE.MAINTENANCE, new EventError239(folder.getPath(), RenderingUtils.prettyBytes(free), RenderingUtils.prettyBytes(min)));
			} else {
				// Dismissal is requested on every check with enough space, whether or not an alarm
				// is open.
				alerter.dismissAlarmsWithName(EventError239.class);
			}
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}

	/**
	 * The latest error239 alarm (dismissed or not), or null.
	 */
	@N
	public Event queryLatestEventError239() throws MaintenanceServiceException {
		try {
			// A one-element array lets the lambda hand its result out, since captured locals must
			// be effectively final.
			Event[] result = new Event[1];
			// Sorts by id descending and keeps one row, so the highest id carrying the event's
			// name is returned.
			gr.read(() -> result[0] = gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1), "name", EventService.getName(EventError239.class)));
			return result[0];
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}
}
