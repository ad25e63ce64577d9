package com.company.product.services.multitenancy.core.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Discover tenant operation parameters
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class DiscoverTenantRequest extends AsyncSupportedRequest {

	/** Tenant object */
	private Tenant tenant;

	/** Session UUID */
	private String sessionUuid;

	/** Tenant environment object tree */
	private TenantInventoryDto inventory;

	/** Available transporters */
	private List<TransporterHostDto> transporters;

	/** Available backup repositories */
	private List<BackupRepositoryDto> repositories;

	/** Available users */
	private List<UserDto> users;

	/** Tenant draft id */
	private Long tenantDraftId;

	/** Is enabling remote tenant */
	private boolean remoteTenant;

	/** Lock container */
	private LockContainer lockRepository;

}
