/*
 * Keeps the log, product metadata and localization services given through its setters, and passes
 * them to a new Microsoft 365 job emulator service on each getJobService call. The JVM arguments
 * provider and the settings service are accepted but not kept.
 */
package com.company.product.emulation.plugin.office365;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.plugins.office365.plugin.Office365Plugin;
import com.company.product.emulation.plugin.office365.job.Office365JobEmulatorService;

/**
 * The emulated Microsoft 365 plugin: its job service backs the discovered items up into the emulated repositories.
 */
public class Office365PluginEmulator implements Office365Plugin {

	/**
	 * Each of these three fields stays null until its setter runs, and a null field is passed to
	 * the job service as it is.
	 */
	private LogService ls;
	private ProductMetadataService pms;
	private LocalizationService locs;

	@Override
	public Plugin setLogService(final LogService ls) {
		this.ls = ls;
		return this;
	}

	@Override
	public Plugin setLocalizationService(final LocalizationService locs) {
		this.locs = locs;
		return this;
	}

	@Override
	public Plugin setProductMetadataService(final ProductMetadataService pms) {
		this.pms = pms;
		return this;
	}

	@Override
	public Plugin setJvmArgumentsProvider(final JvmArgumentsProvider jvmArgumentsProvider) {
		// The provider is dropped, but the plugin is still returned so calls can be chained like
		// the other setters.
		return this;
	}

	@Override
	public Plugin setSettingsService(final SettingsService settingsService) {
		return this;
	}

	/**
	 * A new service from the services set so far; call it after the setters.
	 */
	@Override
	public JobService getJobService() {
		return new Office365JobEmulatorService(ls, pms, locs);
	}
}
