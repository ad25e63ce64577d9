/*
 * Runs one pass of expired savepoint removal for the current tenant. The pass is skipped when a
 * setting disables background removal, and it does not start when the time counter reports a
 * system time change.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.savepoint.core.operations.KillExpiredSavepointsOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class KillExpiredSavepointService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private KillExpiredSavepointsOperation killExpiredSavepointsOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

	//tenant's method
	public void killExpiredSavepoints() {
		// Every exception is reported through the alerter and swallowed, so a failed pass does not
		// propagate to the caller.
		try {
			if (isAutomaticExpiredSavepointRemovalDisabled()) {
				alerter.l7info("services.savepoint.removal.expired.disabled.by.setting",
						"system.repository.disable.expired.savepoint.background.removal");
				return;
			}

			if (isSystemTimeChanged()) {
				alerter.l7warn("services.savepoint.removal.expired.can.not.start");
			} else {
				killExpiredSavepointsOperation.run();
			}
		} catch (Exception e) {
			alerter.error(e);
		}
	}

	private Boolean isSystemTimeChanged() {
		// Queries the time counter as the system account with the id "0" and casts the result back
		// to Boolean.
		Boolean systemTimeChanged = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T)((Object)timeCounterService.systemTimeChanged());
			}
		}.runAsSystemNoException("0");

		return systemTimeChanged;
	}

	private boolean isAutomaticExpiredSavepointRemovalDisabled() {
		// Removal stays enabled when the setting is absent, because false is the default.
		return settingsService.getBooleanValue("system.repository.disable.expired.savepoint.background.removal", false);
	}
}
