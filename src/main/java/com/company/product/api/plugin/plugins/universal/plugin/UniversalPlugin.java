package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/**
 * The plugin of features that do not depend on a hypervisor: transporter commands, tapes, repositories.
 */
public interface UniversalPlugin extends Plugin {

	TransporterService getTransporterService();

	TapeService getTapeService();

	RepositoryService getRepositoryService();
}
