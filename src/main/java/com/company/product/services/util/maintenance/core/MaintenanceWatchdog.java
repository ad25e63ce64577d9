package com.company.product.services.util.maintenance.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Guards maintenance mode (the product taken offline for an import): entering it is recorded in
 * the installation settings with its start time, and the watchdog ends a maintenance that has
 * run longer than MAX_MAINTENANCE_MILLIS (an import that hung). A record left by a crash is
 * cleared at the next start.
 */
@Component
public class MaintenanceWatchdog {

	/**
	 * A maintenance lasting longer than this is ended by the watchdog.
	 */
	public static final long MAX_MAINTENANCE_MILLIS = 6L * 60 * 60 * 1000;

	private static final long CHECK_INTERVAL_MILLIS = 60_000L;
	private static final Logger LOG = LogManager.getLogger("Main");

	private volatile Thread thread;

	/**
	 * Records that maintenance mode starts now.
	 */
	public static void enterMaintenanceMode(String reason) {
		new UserdataSettingsServiceImpl().setValue(UserdataSettingsServiceImpl.MAINTENANCE_MODE_CONFIG, System.currentTimeMillis() + ";" + reason);
		LOG.info("Entered maintenance mode: " + reason);
	}

	public static void exitMaintenanceMode() {
		new UserdataSettingsServiceImpl().removeSettings(UserdataSettingsServiceImpl.MAINTENANCE_MODE_CONFIG);
		LOG.info("Exited maintenance mode");
	}

	public static boolean isInMaintenanceMode() {
		return UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null;
	}

	/**
	 * At start-up no maintenance can be running any more: a record left by a stop during an
	 * import is cleared.
	 */
	public static void checkAndExitMaintenanceModeDuringStartup() {
		String config = UserdataSettingsServiceImpl.getMaintenanceModeConfig();
		if (config != null) {
			LOG.warn("Maintenance mode left from the previous run (" + config + ") is ended");
			exitMaintenanceMode();
		}
	}

	/**
	 * Starts watching (once).
	 */
	public synchronized void start() {
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(this::watch, "maintenance-watchdog");
		thread.setDaemon(true);
		thread.start();
	}

	private void watch() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(CHECK_INTERVAL_MILLIS);
				checkExpired();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Throwable t) {
				LOG.error("Maintenance watchdog check failed", t);
			}
		}
	}

	private void checkExpired() {
		String config = UserdataSettingsServiceImpl.getMaintenanceModeConfig();
		if (config == null) {
			return;
		}
		long started;
		try {
			started = Long.parseLong(config.split(";", 2)[0]);
		} catch (NumberFormatException e) {
			started = 0L;
		}
		if (System.currentTimeMillis() - started > MAX_MAINTENANCE_MILLIS) {
			LOG.warn("Maintenance mode has run too long (" + config + ") and is ended");
			exitMaintenanceMode();
		}
	}

	/**
	 * Stops the watchdog thread of the given watchdog, waiting up to timeoutMillis (not at all when
	 * null) for it to end, and logs the reason.
	 */
	public void shutdown(MaintenanceWatchdog watchdog, @N Long timeoutMillis, @N I18nKey reason) {
		Thread current = watchdog.thread;
		if (current == null) {
			return;
		}
		LOG.info("Stopping the maintenance watchdog" + (reason == null ? "" : ": " + Lang.getEnglishString(reason)));
		current.interrupt();
		if (timeoutMillis != null) {
			try {
				current.join(timeoutMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		watchdog.thread = null;
	}
}
