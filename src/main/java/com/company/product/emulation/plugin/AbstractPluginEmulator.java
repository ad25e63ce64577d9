/*
 * Holds the services the product hands to an emulated plugin in protected fields that subclasses
 * pass into the services they build. Each setter stores its argument as given and returns this, so
 * the calls can be chained; no setter checks for null.
 */
package com.company.product.emulation.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * Keeps the services the product gives an emulated plugin. Services built from them read them when they are
 * built, so the setters are called first.
 */
public abstract class AbstractPluginEmulator implements Plugin {

	/**
	 * Each field stays null until its setter runs, so a service built before that receives null.
	 */
	protected LogService ls;
	protected LocalizationService locs;
	protected ProductMetadataService pms;
	protected JvmArgumentsProvider jvmArgumentsProvider;
	protected SettingsService settingsService;

	@Override
	public Plugin setLogService(final LogService logService) {
		this.ls = logService;
		return this;
	}

	@Override
	public Plugin setLocalizationService(final LocalizationService localizationService) {
		this.locs = localizationService;
		return this;
	}

	@Override
	public Plugin setProductMetadataService(final ProductMetadataService productMetadataService) {
		this.pms = productMetadataService;
		return this;
	}

	@Override
	public Plugin setJvmArgumentsProvider(final JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}

	@Override
	public Plugin setSettingsService(final SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}
}
