package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes long lists to a dump alerter at debug level, a bounded number of entries per line so no
 * single log line gets too long.
 */
public final class LogDump {

	/**
	 * Entries written per log line.
	 */
	public static final int CHUNK_SIZE = 50;

	private LogDump() {
	}

	public static boolean isDebugEnabled(@N Alerter alerter) {
		return alerter != null && alerter.getLogger().isDebugEnabled();
	}

	/**
	 * Writes "title (part i/n): entries" lines at debug level; nothing when debug is off.
	 */
	public static void debugInChunks(@N Alerter alerter, String title, @N Collection<?> entries) {
		if (!isDebugEnabled(alerter)) {
			return;
		}
		List<?> list = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
		if (list.isEmpty()) {
			alerter.getLogger().debug(title + ": <none>");
			return;
		}
		int parts = (list.size() + CHUNK_SIZE - 1) / CHUNK_SIZE;
		for (int part = 0; part < parts; part++) {
			List<?> chunk = list.subList(part * CHUNK_SIZE, Math.min(list.size(), (part + 1) * CHUNK_SIZE));
			alerter.getLogger().debug(title + " (" + (part + 1) + "/" + parts + ", " + list.size() + " total): " + chunk);
		}
	}
}
