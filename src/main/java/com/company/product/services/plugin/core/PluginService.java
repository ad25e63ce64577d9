/*
 * Builds plugin instances and connects them to host services. After injection, init registers the
 * plugin-data storage folder and installs a JVM-wide rendering service. createPluginInstance picks
 * a debug or production factory and creates the plugin for the requested type. It then hands the
 * plugin localization, the caller's log service, product metadata tied to the plugin-data folder
 * and the installation UUID, a JVM arguments provider, and a settings wrapper. Any failure is
 * reported to the alerter and surfaces as PluginServiceException.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.services.LocalizationServiceImpl;
import com.company.product.services.plugin.core.services.PluginProductMetadataServiceImpl;
import com.company.product.services.plugin.core.services.PluginSettingsServiceImpl;
import com.company.product.services.plugin.core.services.RenderingServiceImpl;
import com.company.product.services.rts.office365.core.jvm.JvmArgumentsProviderService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PluginService {

	@Autowired
	private BrandingResolver brandingResolver;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	@Autowired
	private JvmArgumentsProviderService jvmArgumentsProviderService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private RunAsService runAsService;

	/**
	 * Runs once after field injection, so the plugin-data folder is registered before
	 * createPluginInstance asks for it through getFolder; the rendering service set here is static
	 * and shared by every plugin in the JVM.
	 */
	@PostConstruct
	private void init() throws StorageFolderServiceException {
		storageFolderService.register("plugin-data", true, false);
		GlobalRenderingService.setRenderingService(new RenderingServiceImpl());
	}

	/**
	 * Same as the three-argument form with the certificate flag false, so the settings wrapper
	 * reads every certificate trust setting from the store.
	 */
	public <T extends Plugin> T createPluginInstance(final PluginConstants.PLUGIN_TYPE type, final LogService logService)
			throws PluginServiceException {
		return createPluginInstance(type, logService, false);
	}

	public <T extends Plugin> T createPluginInstance(final PluginConstants.PLUGIN_TYPE type, final LogService logService,
			final boolean isIgnoredCertificateValidation) throws PluginServiceException {
		try {
			PluginFactory pluginFactory;
			// A new factory object is created reflectively on every call; outside production mode
			// the debug factory class is used instead.
			if (VersionService.isProductionMode()) {
				pluginFactory = (PluginFactory) CommonConstants.defaultPluginFactory.newInstance();
			} else {
				pluginFactory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.newInstance();
			}

			final Plugin plugin = pluginFactory.createPlugin(type);

			// Resolved before any setters run, so a null or empty UUID throws and no partly wired
			// plugin is returned.
			final String uuid = getProductInstanceUuid();
			final ProductMetadataService pluginMetadataService = new PluginProductMetadataServiceImpl(brandingResolver,
					storageFolderService.getFolder("plugin-data"), uuid);
			// PluginSettingsServiceImpl uses this system account for its timeout and snapshot
			// reads; its certificate and pre-shared key reads use a master system account instead.
			final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

			//@formatter:off
			plugin.setLocalizationService(new LocalizationServiceImpl())
					.setLogService(logService)
					.setProductMetadataService(pluginMetadataService)
					.setJvmArgumentsProvider(jvmArgumentsProviderService.getJvmArgumentsProvider())
					.setSettingsService(new PluginSettingsServiceImpl(settingsService, runAsService, accountInfo, isIgnoredCertificateValidation));
			//@formatter:on

			return (T) plugin;
		} catch (Throwable t) {
			// Catching Throwable means reflection failures, factory errors and even JVM Errors are
			// all logged here before leaving as PluginServiceException.
			alerter.error(t);
			// The UUID check's PluginServiceException keeps its localized message; anything else
			// becomes a new PluginServiceException whose message is the throwable's toString, its
			// class name followed by its message.
			if (t instanceof PluginServiceException) {
				throw (PluginServiceException) t;
			}
			throw new PluginServiceException(t.toString());
		}
	}

	/**
	 * Returns the installation UUID only when it is non-null and non-empty; otherwise throws with
	 * the localized services.plugin.empty.uuid message.
	 */
	private String getProductInstanceUuid() throws PluginServiceException {
		final String uuid = configurationInfoService.getProductInstallationUuid();
		if (uuid != null && !uuid.isEmpty()) {
			return uuid;
		}

		throw new PluginServiceException(Lang.get("services.plugin.empty.uuid"));
	}
}
