/*
 * Immutable value handed to every TenantLifecycleAware call. It carries the tenant id, the tenant
 * name, the reason for the state change and an optional license allocation, and its is-methods
 * answer common questions from these values.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Lombok generates getters, equals, hashCode, toString and a public constructor taking the four
 * fields in declaration order. Final fields get no setters.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class TenantLifecycleRequest {

	private final String tid;
	private final String name;
	private final STATE_CHANGE_REASON reason;
	private final LicenseAllocationInfo licenseAllocationInfo;

	public boolean isStartup() {
		return STATE_CHANGE_REASON.STARTUP.equals(reason);
	}

	public boolean isImport() {
		return STATE_CHANGE_REASON.IMPORT.equals(reason);
	}

	public boolean isSwitch() {
		return STATE_CHANGE_REASON.SWITCH.equals(reason);
	}

	public boolean isMaintenanceMode() {
		return STATE_CHANGE_REASON.MAINTENANCE.equals(reason);
	}

	public boolean isMasterTenant() {
		return MultitenancyInfoService.isMasterTenant(tid);
	}

	/**
	 * Without multitenancy mode, every tenant counts as normal, even the master id. With it, only
	 * non-master tenants do.
	 */
	public boolean isNormalTenant() {
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return !isMasterTenant();
		}
		else {
			return true;
		}
	}
}
