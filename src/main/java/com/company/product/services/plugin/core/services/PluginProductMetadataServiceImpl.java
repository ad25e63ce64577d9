package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.services.branding.core.BrandingResolver;

import java.io.File;

/**
 * What a plugin is told about the product: the (branded) product name, the installation uuid and the folder
 * registered for plugin data.
 */
public class PluginProductMetadataServiceImpl implements ProductMetadataService {

	private final BrandingResolver brandingResolver;

	private final File dataFolder;

	private final String productInstanceUuid;

	public PluginProductMetadataServiceImpl(final BrandingResolver brandingResolver, final File dataFolder,
			final String productInstanceUuid) {
		this.brandingResolver = brandingResolver;
		this.dataFolder = dataFolder;
		this.productInstanceUuid = productInstanceUuid;
	}

	/**
	 * Read on each call, so a branding change shows at once.
	 */
	@Override
	public String getProductName() {
		return brandingResolver.getProductName();
	}

	@Override
	public String getProductInstanceUuid() {
		return productInstanceUuid;
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}
}
