/*
 * Mutable request describing a plugin event to create: the notification ID, hints, optional
 * exception, acting account, listener, alerter and event parameters. Every setter returns this, so
 * a request can be built in one chained expression.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;

public class CreateEventRequest {
	private NotificationService.ID id;

	/**
	 * setHints and getHints pass this array reference through unchanged, so the caller and the
	 * request share one array and later edits by either show in both.
	 */
	private Hint hints[];

	private Exception exception;

	private AccountInfo accountInfo;

	private PluginEventListener pluginEventListener;

	private Alerter alerter;

	private EventParameters eventParameters;

	/**
	 * Leaves every field null; callers fill only the ones they need through the chained setters.
	 */
	public CreateEventRequest() {
	}

	public Alerter getAlerter() {
		return alerter;
	}

	public CreateEventRequest setAlerter(final Alerter alerter) {
		this.alerter = alerter;
		return this;
	}

	public PluginEventListener getPluginEventListener() {
		return pluginEventListener;
	}

	public CreateEventRequest setPluginEventListener(final PluginEventListener pluginEventListener) {
		this.pluginEventListener = pluginEventListener;
		return this;
	}

	public NotificationService.ID getId() {
		return id;
	}

	public CreateEventRequest setId(final NotificationService.ID id) {
		this.id = id;
		return this;
	}

	public Hint[] getHints() {
		return hints;
	}

	public CreateEventRequest setHints(final Hint[] hints) {
		this.hints = hints;
		return this;
	}

	public Exception getException() {
		return exception;
	}

	public CreateEventRequest setException(final Exception exception) {
		this.exception = exception;
		return this;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public CreateEventRequest setAccountInfo(final AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
		return this;
	}

	public EventParameters getEventParameters() {
		return eventParameters;
	}

	public CreateEventRequest setEventParameters(final EventParameters eventParameters) {
		this.eventParameters = eventParameters;
		return this;
	}

	/**
	 * Lists only id, eventParameters, accountInfo and hints, leaving out exception, listener and
	 * alerter; Arrays.toString prints the hint elements, or null when no hints were set.
	 */
	@Override
	public String toString() {
		return "CreateEventRequest{" +
				"id=" + id +
				", eventParameters=" + eventParameters +
				", accountInfo=" + accountInfo +
				", hints=" + Arrays.toString(hints) +
				'}';
	}
}
