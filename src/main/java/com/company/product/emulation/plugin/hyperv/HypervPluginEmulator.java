/*
 * Emulates a host plugin. Fluent setters store the injected services in fields. getJobService
 * passes three of those services to a freshly built job emulator. remove simulates deleting a
 * volatile object, and its outcome depends on how often the request has already failed. The
 * setters need to run before getJobService or remove, since both read the stored services.
 */
package com.company.product.emulation.plugin.hyperv;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.hyperv.plugin.HypervPlugin;
import com.company.product.emulation.plugin.hyperv.job.HypervJobEmulatorService;

/**
 * Implementing both the plugin contract and volatile-object processing lets the host send removal
 * requests to this same instance.
 */
public class HypervPluginEmulator implements HypervPlugin, SupportsVolatileObjectProcessing {
	
	private LogService ls;
	private ProductMetadataService pms;
	private LocalizationService locs;
	private JvmArgumentsProvider jvmArgumentsProvider;
	private SettingsService settingsService;
	
	@Override
	public Plugin setLogService(LogService ls) {
		this.ls = ls;
		return this;
	}
	
	@Override
	public Plugin setLocalizationService(LocalizationService ls) {
		this.locs = ls;
		return this;
	}
	
	@Override
	public Plugin setProductMetadataService(ProductMetadataService pms) {
		this.pms = pms;
		return this;
	}
	
	/**
	 * Builds a new job emulator on every call from the log, metadata and localization services
	 * stored at that moment; a setter not yet called passes null in.
	 */
	public JobService getJobService() {
		return new HypervJobEmulatorService(ls, pms, locs);
	}
	
	@Override
	public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}
	
	@Override
	public Plugin setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}
	
	/**
	 * The request's failure count picks the outcome: 0 throws, 1 completes after posting two
	 * notifications, and any higher count completes without posting anything.
	 */
	@Override
	public void remove(RemoveVolatileObjectRequest request) throws GenericException {
		// Relies on setLogService having run, because the logger is taken from the stored service.
		this.ls.getDefaultLogger().info("Emulator: deleting '" + request.getObjectType() + "/" + request.getObjectIdentifier());

		// first attempt fails, second attempt succeeds with warnings
		if(request.getFailureCount() == 0)
			throw new GenericException("test fail in emulator");

		if(request.getFailureCount() == 1) {
			// Notifications go through the listener carried by the request itself, so no listener
			// needs to be stored on the plugin.
			PluginEventListener pel = request.getPluginEventListener();
			// Both events carry the same text hint; error34 is posted before error20.
			pel.post(pel.create(NotificationService.ID.error34, StringHint.of("snapshot name")));

			pel.post(pel.create(NotificationService.ID.error20, StringHint.of("snapshot name")));
		}
	}
	
}
