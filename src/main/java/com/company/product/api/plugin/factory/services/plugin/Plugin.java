package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * A plugin: the product gives it its services through the setters, then uses the features it offers.
 */
public interface Plugin {

	Plugin setLogService(LogService logService);

	Plugin setLocalizationService(LocalizationService localizationService);

	Plugin setProductMetadataService(ProductMetadataService productMetadataService);

	Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider);

	Plugin setSettingsService(SettingsService settingsService);

	/**
	 * The job service of a hypervisor plugin; call it after the setters. Plugins that run no jobs keep this default.
	 */
	default JobService getJobService() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " runs no jobs");
	}
}
