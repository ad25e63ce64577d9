/*
 * Value object describing one tenant by name, identifier, numeric id, enabled flag and remote
 * flag. It is built from explicit values, from a Tenant entity, or by copying another TenantInfo
 * with or without an overridden enabled flag.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;

public class TenantInfo {

    public static TenantInfo createMasterTenant(boolean enabled) {
        // The master tenant uses identifier "0", the same key TenantLocal.getMaster reads, and is
        // never marked remote.
        return new TenantInfo("MASTER_TENANT", MultitenancyConstants.MASTER_TENANT_ID, "0", enabled, false);
    }

    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String identifier;
    @Getter
    @Setter
    private Long tenantId;
    /**
     * No Lombok getter here; isEnabled below supplies it.
     */
    @Setter
    private boolean enabled;
    @Getter
    @Setter
    private boolean remoteTenant;

    /**
     * enabled is a Boolean unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public TenantInfo(String name, Long id, String identifier, Boolean enabled, boolean remoteTenant) {
        this.name = name;
        this.identifier = identifier;
        this.tenantId = id;
        this.enabled = enabled;
        this.remoteTenant = remoteTenant;
    }

    public TenantInfo(TenantInfo tenant) {
        this.name = tenant.getName();
        this.identifier = tenant.getIdentifier();
        this.tenantId = tenant.getTenantId();
        this.enabled = tenant.isEnabled();
        this.remoteTenant = tenant.isRemoteTenant();
    }

    public TenantInfo(Tenant tenant) {
        this.name = tenant.getName();
        this.identifier = tenant.getUuid();
        this.tenantId = tenant.getId();
        // A tenant without state info counts as disabled.
        this.enabled = tenant.getStateInfo() != null ? tenant.getStateInfo().getEnabled() : false;
        this.remoteTenant = tenant.isRemoteTenant();
    }

    public TenantInfo(TenantInfo tenant, boolean enabledOverride) {
        this.name = tenant.getName();
        this.identifier = tenant.getIdentifier();
        this.tenantId = tenant.getTenantId();
        this.enabled = enabledOverride;
        this.remoteTenant = tenant.isRemoteTenant();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMasterTenant() {
        // Master status is decided from the identifier alone, not from tenantId or name.
        return MultitenancyInfoService.isMasterTenant(this.identifier);
    }

}
