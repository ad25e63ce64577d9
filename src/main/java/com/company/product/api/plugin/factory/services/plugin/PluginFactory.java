package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Creates plugins. The product loads one factory class (the plugin library in production, the emulators otherwise).
 */
public interface PluginFactory {

	/**
	 * A new plugin of the type, without its services set.
	 */
	Plugin createPlugin(PluginConstants.PLUGIN_TYPE type);
}
