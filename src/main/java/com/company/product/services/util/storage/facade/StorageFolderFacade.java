/*
 * Remote API method that maps a requested path to a local image file. A path containing
 * /screenshot-data/ or /tenant-data/ resolves into the storage folder of that name. Only png, jpg
 * or gif extensions produce a file, and every other path returns null.
 */
package com.company.product.services.util.storage.facade;

import com.company.product.api.services.util.storage.StorageFolderManagement;
import com.company.product.api.services.util.storage.StorageFolderManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(StorageFolderManagement.class)
public class StorageFolderFacade implements StorageFolderManagement {
	@Autowired
	private StorageFolderService storageFolderService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_TENANTS")
	public File getFileByPath(String path) throws StorageFolderManagementException {
		try {
			File targetFile = null;
			// screenshot-data is tested first, so a path that contains both markers resolves
			// there.
			if (path.contains("/screenshot-data/")) {
				targetFile = getImageFile("screenshot-data", path);

			} else if (path.contains("/tenant-data/")) {
				targetFile = getImageFile("tenant-data", path);
			}

			return targetFile;
		} catch (Throwable t) {
			throw new StorageFolderManagementException(t);
		}
	}

	private File getImageFile(String localFolderName, String path) throws StorageFolderServiceException {
		String fileExtension = FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT);
		// Only the last path segment is kept. For example, /tenant-data/a/b/logo.PNG has extension
		// png after lowercasing and resolves to logo.PNG directly inside the tenant-data folder.
		String fileName = FilenameUtils.getName(path);

		File targetFile = null;
		if (fileExtension.equals("png") || fileExtension.equals("jpg") || fileExtension.equals("gif")) {

			File folder = storageFolderService.getFolder(localFolderName);
			targetFile = new File(folder, fileName);
		}

		return targetFile;
	}
}
