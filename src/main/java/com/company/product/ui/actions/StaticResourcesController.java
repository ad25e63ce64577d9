package com.company.product.ui.actions;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.util.storage.StorageFolderManagement;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class StaticResourcesController {

	@Autowired private StorageFolderService storageFolderService;
	@Autowired private MspPreLoadService mspPreLoadService;
	@Autowired @Qualifier("AlerterWebRequest") private Alerter alerter;

	@RequestMapping(method = RequestMethod.GET, value = {"/static/*/*", "/temp/*"})
	public void getStaticTenantResource(HttpServletResponse response, HttpServletRequest request) {
		File targetFile = null;
		// Set just before the remote fetch so the finally block deletes the fetched copy once the
		// response is done.
		boolean removeFile = false;
		// Every throwable, including the access denial, is caught and reported, so none propagates
		// out of this handler. A denial or a failure of the remote fetch is answered with an error
		// status.
		try {
			if (!AuthenticationInfoService.canViewTenant())
				throw new AccessDeniedException(Lang.get("common.no.access"));

			String pathInfo = request.getPathInfo();

			if (MultitenancyInfoService.isRemoteTenant()) {
				// The local folder is tried first; a null result, from an unmatched path or
				// extension, or a file that does not exist triggers the remote fetch.
				targetFile = getLocalFile(pathInfo);
				if (targetFile == null || !targetFile.exists()) {
					removeFile = true;
					targetFile = getRemoteTenantFile(pathInfo);
				}
			} else {
				targetFile = getLocalFile(pathInfo);
			}

			sendFile(response, request, pathInfo, targetFile);
		} catch (Throwable t){
			alerter.error(t);
			// A denial gets 403; other failures get 500 only once the remote branch was entered,
			// and otherwise the status is left as it was.
			if (t instanceof AccessDeniedException)
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			else if (removeFile)
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			//delete temp file
			if (removeFile && targetFile != null)
				FileUtils.deleteQuietly(targetFile);
		}

	}

	/**
	 * Asks the pre-load service to run getFileByPath on StorageFolderManagement for the current
	 * tenant, passing the class's simple name and the method name. getMethod resolves that name
	 * reflectively and throws NoSuchMethodException if no getFileByPath(String) exists. The result
	 * is cast to File.
	 */
	private File getRemoteTenantFile(String path)
			throws MspManagementException, NoSuchMethodException {
		return (File) mspPreLoadService.getDataFrom(StorageFolderManagement.class.getSimpleName(),
				StorageFolderManagement.class.getMethod("getFileByPath", String.class).getName(),
				MultitenancyInfoService.getTenantIdentifier(),
				null,
				path);
	}

	/**
	 * Returns null unless the path contains /screenshot-data/ or /tenant-data/, or starts with
	 * /temp/ (the branding session's image previews). screenshot-data is tested first.
	 */
	private File getLocalFile(String path) throws StorageFolderServiceException {
		File targetFile = null;
		if (path.contains("/screenshot-data/")) {
			targetFile = getImageFile("screenshot-data", path);
		} else if (path.contains("/tenant-data/")){
			targetFile = getImageFile("tenant-data", path);
		} else if (path.startsWith("/temp/")) {
			targetFile = getImageFile(StorageFolderService.TEMP, path);
		}
		return targetFile;
	}

	private void sendFile(HttpServletResponse response,
						  HttpServletRequest request,
						  String originalPath,
						  File file) throws IOException {
		boolean autodetectMimeType = true;
		boolean sendAsAttachment = false;
		// A null file is reported with the original path, and no body is written to the response.
		if (file == null) {
			alerter.l7error("services.controller.static.no.resource", new Object[] { originalPath });
		} else {
			// The file is sent inline, not as an attachment, with its MIME type detected from the
			// file.
			ExtDirectWebUtils.sendFile(new WrappedHttpResponseImpl(response),
					new WrappedHttpRequestImpl(request),
					file,
					autodetectMimeType,
					sendAsAttachment);
		}
	}

	private File getImageFile(String localFolderName, String path) throws StorageFolderServiceException {
		// The extension is lowercased with Locale.ROOT, so LOGO.PNG matches png under any default
		// locale; jpeg or svg, for example, yield null.
		String fileExtension = FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT);
		// Only the last path segment is kept, so /static/a/tenant-data/x/logo.png resolves to
		// logo.png directly inside the tenant-data folder.
		String fileName = FilenameUtils.getName(path);
		File targetFile = null;
		if (fileExtension.equals("png")
				|| fileExtension.equals("jpg")
				|| fileExtension.equals("gif")) {
			File folder = storageFolderService.getFolder(localFolderName);
			targetFile = new File(folder, fileName);
		}
		return targetFile;
	}
}
