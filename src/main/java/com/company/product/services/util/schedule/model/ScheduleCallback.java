package com.company.product.services.util.schedule.model;

import org.joda.time.DateTime;

/**
 * Called when a schedule is due. skipped tells that the previous run is still going, so this
 * occurrence is not run (and only counted).
 */
@FunctionalInterface
public interface ScheduleCallback {

	/**
	 * Runs the scheduled work (or hands it on). Returns false when the occurrence was skipped.
	 */
	boolean onSchedule(Schedule schedule, DateTime plannedTime) throws Exception;
}
