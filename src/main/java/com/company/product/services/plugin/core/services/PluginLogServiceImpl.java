package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.services.util.logging.Alerter;

import org.slf4j.Logger;

/**
 * Plugin logging through the product's alerters: regular messages go to the caller's alerter, bulky output
 * (protocol dumps, command output) to its dump alerter.
 */
public class PluginLogServiceImpl implements LogService {

	private final Alerter alerter;

	private final Alerter alerterDump;

	public PluginLogServiceImpl(final Alerter alerter, final Alerter alerterDump) {
		this.alerter = alerter;
		this.alerterDump = alerterDump == null ? alerter : alerterDump;
	}

	@Override
	public Logger getDefaultLogger() {
		return alerter.getLogger();
	}

	@Override
	public Logger getDumpLogger() {
		return alerterDump.getLogger();
	}
}
