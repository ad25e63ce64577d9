/*
 * Holds a tenant's identity, enabled flag, state and last-update time for one data collect run.
 * The create factory builds it from a Tenant model: it derives the vid through
 * InventoryTypeService and converts the tenant's state into the API STATE enum. Callers then ask
 * whether the tenant is inaccessible or is being collected for the first time. Equality and
 * hashing look only at id, so two instances with the same id but different names or states count
 * as one in sets and maps.
 */
package com.company.product.services.msptenantdata.core.operation.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The current tenant basic details
 */
@Getter
@Setter
@Accessors(chain = true)

public class TenantDataCollectInfo implements IdentifiableVid {
    private String vid;
    private Long id;
    private String uuid;
    private String name;
    private boolean remoteTenant;
    private boolean enabled;
    private ApiConstants.STATE state;
    /**
     * A null value means no earlier collect has been recorded for the tenant.
     */
    private DateTime lastUpdate;
    private boolean enabledDebugMode;

    /**
     * The short constructors leave the other fields at their defaults. The booleans are false and
     * state and lastUpdate are null, so such an instance reports a first collect and is not
     * inaccessible.
     */
    public TenantDataCollectInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public TenantDataCollectInfo(final Long id, final String uuid, final String vid, final String name, final boolean remoteTenant, final boolean enabled, final ApiConstants.STATE state, final DateTime lastUpdate, final boolean enabledDebugMode) {
        this.id = id;
        this.uuid = uuid;
        this.vid = vid;
        this.name = name;
        this.remoteTenant = remoteTenant;
        this.enabled = enabled;
        this.state = state;
        this.lastUpdate = lastUpdate;
        this.enabledDebugMode = enabledDebugMode;
    }

    /**
     * Same as the full constructor, except that enabledDebugMode keeps its default of false.
     */
    public TenantDataCollectInfo(final Long id, final String uuid, final String vid, final String name, final boolean remoteTenant, final boolean enabled, final ApiConstants.STATE state, final DateTime lastUpdate) {
        this.id = id;
        this.uuid = uuid;
        this.vid = vid;
        this.name = name;
        this.remoteTenant = remoteTenant;
        this.enabled = enabled;
        this.state = state;
        this.lastUpdate = lastUpdate;
    }

    public TenantDataCollectInfo(String uuid, Long id, String name) {
        this.uuid = uuid;
        this.id = id;
        this.name = name;
    }

    /**
     * The tenant and its state info must be non-null, because both are dereferenced while the
     * arguments are built.
     */
    public static TenantDataCollectInfo create(final Tenant tenant, final DateTime lastUpdate, final boolean enabledDebugMode) {
        return new TenantDataCollectInfo(
                tenant.getId(),
                tenant.getUuid(),
                InventoryTypeService.toVid(tenant),
                tenant.getName(),
                tenant.isRemoteTenant(),
                tenant.getStateInfo().getEnabled(),
                DtoHelperService.convertTo(ApiConstants.STATE.class, tenant.getStateInfo().getState()),
                lastUpdate,
                enabledDebugMode
        );
    }

    public boolean isInaccessible() {
        return state == ApiConstants.STATE.INACCESSIBLE;
    }

    /**
     * Determine if is the first collect
     */
    public boolean isFirstCollect() {
        return lastUpdate == null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        TenantDataCollectInfo that = (TenantDataCollectInfo) object;
        // Objects.equals treats two null ids as equal, so instances built without an id compare
        // equal to each other.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances share a hash code.
        return Objects.hash(id);
    }
}
