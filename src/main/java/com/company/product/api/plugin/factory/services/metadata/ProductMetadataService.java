package com.company.product.api.plugin.factory.services.metadata;

import java.io.File;

/**
 * What a plugin may know about the product that runs it.
 */
public interface ProductMetadataService {

	String getProductName();

	/**
	 * Unique identifier of this product installation.
	 */
	String getProductInstanceUuid();

	/**
	 * Folder in which the plugin keeps its own data.
	 */
	File getDataFolder();
}
