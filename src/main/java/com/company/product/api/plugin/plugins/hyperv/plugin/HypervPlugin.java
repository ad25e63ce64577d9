package com.company.product.api.plugin.plugins.hyperv.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Hyper-V plugin.
 */
public interface HypervPlugin extends Plugin {
}
