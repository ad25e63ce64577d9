package com.company.product.services.util.storage.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The folders under "userdata" where services keep files (branding, support bundles, plugin and
 * localization data, screenshots, temporary files...). A folder is either shared by all tenants
 * ("userdata/NAME") or has one copy per tenant ("userdata/NAME" for the master tenant,
 * "userdata/tenants/TID/NAME" for the others). Folders are created on first use. When a tenant is
 * destroyed its copies are deleted, except those registered to be preserved.
 */
@Service
public class StorageFolderService implements TenantLifecycleAware {

	public static final String ROOT = "userdata";
	public static final String TENANTS = "tenants";
	public static final String TEMP = "temp";

	private static final Logger LOG = LogManager.getLogger("Main");

	private record Registration(boolean tenantSpecific, boolean preserveOnTenantRemoval) {
	}

	private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

	/**
	 * Declares a folder: tenantSpecific gives each tenant its own copy; preserveOnTenantRemoval
	 * keeps a destroyed tenant's copy.
	 */
	public void register(String name, boolean tenantSpecific, boolean preserveOnTenantRemoval) throws StorageFolderServiceException {
		if (StringUtils.isBlank(name) || name.contains("..") || name.contains("/") || name.contains("\\")) {
			throw new StorageFolderServiceException(Lang.get("services.storage.folder.invalid.name", name));
		}
		registrations.put(name, new Registration(tenantSpecific, preserveOnTenantRemoval));
	}

	/**
	 * The current tenant's folder of that name (created when missing). Unregistered names are
	 * per tenant.
	 */
	public File getFolder(String name) throws StorageFolderServiceException {
		return getFolder(new GetFolderRequest(name, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty(), false, false));
	}

	public File getFolder(GetFolderRequest request) throws StorageFolderServiceException {
		String name = request.getName();
		if (!request.isSkipValidation() && (StringUtils.isBlank(name) || name.contains("..") || name.contains("/") || name.contains("\\"))) {
			throw new StorageFolderServiceException(Lang.get("services.storage.folder.invalid.name", name));
		}
		Registration registration = registrations.getOrDefault(name, new Registration(true, false));
		File folder = resolve(name, registration.tenantSpecific(), request.getTid());
		if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
			throw new StorageFolderServiceException(Lang.get("services.storage.folder.cannot.create", folder.getPath()));
		}
		if (!request.isSilent()) {
			LOG.debug("Storage folder " + name + ": " + folder.getPath());
		}
		return folder;
	}

	public File getTempFolder() throws StorageFolderServiceException {
		return getFolder(TEMP);
	}

	private static File resolve(String name, boolean tenantSpecific, String tid) {
		if (!tenantSpecific || StringUtils.isEmpty(tid) || MultitenancyInfoService.isMasterTenant(tid)) {
			return new File(ROOT, name);
		}
		return new File(new File(new File(ROOT, TENANTS), tid), name);
	}

	@Override
	public void tenantRemove(TenantRemoveLifecycleRequest request) {
		if (!request.isDestroy() || request.isMasterTenant()) {
			return;
		}
		for (Map.Entry<String, Registration> entry : registrations.entrySet()) {
			if (entry.getValue().tenantSpecific() && !entry.getValue().preserveOnTenantRemoval()) {
				FileUtils.deleteQuietly(resolve(entry.getKey(), true, request.getTid()));
			}
		}
		FileUtils.deleteQuietly(resolve(TEMP, true, request.getTid()));
	}
}
