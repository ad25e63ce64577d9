package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

/**
 * Runs callbacks when their schedules are due, per tenant.
 */
public interface ScheduleService {

	/**
	 * Registers (or replaces, by uuid) a schedule of the current tenant.
	 */
	void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback);

	void remove(String uuid);

	@N
	Schedule get(String uuid);

	/**
	 * Stops all schedules from firing (for instance during a product update) until enableAll.
	 */
	void disableAll();

	void enableAll();
}
