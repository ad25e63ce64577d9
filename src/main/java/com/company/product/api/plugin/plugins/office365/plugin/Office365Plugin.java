package com.company.product.api.plugin.plugins.office365.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Microsoft 365 plugin.
 */
public interface Office365Plugin extends Plugin {
}
