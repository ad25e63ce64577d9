/*
 * Carries one product event built for a plugin notification, with its severity and the ids before
 * and after the integration converted them, and passes itself to its listener when posted. Every
 * field is set once in a constructor and never changed.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;

/**
 * A product event built for a plugin notification, posted through the listener that asked for it. The
 * original id is the plugin's; the id is the one the integration turned it into.
 */
public class PluginEventHolderImpl implements PluginEventHolder {

	private final NotificationService.ID originalId;
	private final NotificationService.ID id;
	private final NotificationService.SEVERITY severity;
	/**
	 * Any object; the integration's post raises it only when it is a BasicEvent and otherwise logs
	 * an error.
	 */
	private final Object instance;
	private final PluginEventListener listener;

	public PluginEventHolderImpl(final NotificationService.ID originalId, final NotificationService.ID id,
			final NotificationService.SEVERITY severity, final Object instance, final PluginEventListener listener) {
		this.originalId = originalId;
		this.id = id;
		this.severity = severity;
		this.instance = instance;
		this.listener = listener;
	}

	/**
	 * For an id that was not converted: the original id and the id both get the given value.
	 */
	public PluginEventHolderImpl(final NotificationService.ID id, final NotificationService.SEVERITY severity,
			final Object instance, final PluginEventListener listener) {
		this(id, id, severity, instance, listener);
	}

	public NotificationService.ID getOriginalId() {
		return originalId;
	}

	@Override
	public NotificationService.ID getId() {
		return id;
	}

	@Override
	public NotificationService.SEVERITY getSeverity() {
		return severity;
	}

	@Override
	public Object getInstance() {
		return instance;
	}

	@Override
	public void post() {
		// Without a listener, posting does nothing.
		if (listener != null) {
			listener.post(this);
		}
	}

	@Override
	public String toString() {
		// The listener is left out.
		return "PluginEventHolderImpl{originalId=" + originalId + ", id=" + id + ", severity=" + severity
				+ ", instance=" + instance + '}';
	}
}
