package com.company.product.api.services.util.storage;

import java.io.File;

/**
 * The console's access to files kept in the product's storage folders (tenant images and
 * screenshots).
 */
public interface StorageFolderManagement {

	/**
	 * The image file a console path names, or null when the path names none.
	 */
	File getFileByPath(String path) throws StorageFolderManagementException;
}
