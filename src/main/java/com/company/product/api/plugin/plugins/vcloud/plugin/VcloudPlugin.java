/*
 * Extends the generic plugin contract with one accessor, which implementations use to hand out
 * their ESXi management service.
 */
package com.company.product.api.plugin.plugins.vcloud.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;

/**
 * The VMware Cloud Director plugin.
 */
public interface VcloudPlugin extends Plugin {

	EsxManagementService getEsxManagementService();
}
