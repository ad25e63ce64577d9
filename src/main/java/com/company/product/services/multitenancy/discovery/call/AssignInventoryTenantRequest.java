/*
 * Carries the inputs for assigning inventory to a tenant: a set of hypervisor types, the tenant
 * and its inventory DTO. Every setter returns this, so a request can be built in one chained
 * expression.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Set;

public class AssignInventoryTenantRequest {
	
	private Set<String> hvTypes;
	private Tenant tenant;
	private TenantInventoryDto tenantInventory;

	public AssignInventoryTenantRequest() {
	}

	public Set<String> getHvTypes() {
		return hvTypes;
	}

	public AssignInventoryTenantRequest setHvTypes(Set<String> hvTypes) {
		this.hvTypes = hvTypes;
		return this;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public AssignInventoryTenantRequest setTenant(Tenant tenant) {
		this.tenant = tenant;
		return this;
	}

	public TenantInventoryDto getTenantInventory() {
		return tenantInventory;
	}

	public AssignInventoryTenantRequest setTenantInventory(final TenantInventoryDto inventory) {
		tenantInventory = inventory;
		return this;
	}

	/**
	 * The tenant is left out, so only the types and the inventory show in the string.
	 */
	@Override
	public String toString() {
		return "AssignInventoryTenantRequest{" +
				"hvTypes=" + hvTypes +
				", tenantInventory=" + tenantInventory +
				'}';
	}
}
