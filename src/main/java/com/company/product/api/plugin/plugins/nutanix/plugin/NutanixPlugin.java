package com.company.product.api.plugin.plugins.nutanix.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Nutanix AHV plugin.
 */
public interface NutanixPlugin extends Plugin {
}
