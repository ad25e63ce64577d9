/*
 * Carries data collected from a remote tenant to be saved, along with an item count and a debug
 * flag. It can be built either from a plain tenant id or from the tenant's collect info. The
 * explicit constructors stop Lombok's @Data from adding a no-argument one.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Generic object contains collected data from remote tenant
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class TenantDataCollectedSaveRequest {
    /**
     * The tenant id
     */
    String tenantId;
    /**
     * Filled only by the four-argument constructor; the three-argument form fills tenantId
     * instead.
     */
    TenantDataCollectInfo tenantDataCollectDto;
    /**
     * Collected data.
     */
    Object collectedData;
    /**
     * Collected data count.
     */
    int count;
    /**
     * Is this data for debug mode?
     */
    boolean isDebugMode;

    /**
     * This form leaves tenantDataCollectDto null and isDebugMode false.
     */
    public TenantDataCollectedSaveRequest(int count, String tenantId, Object collectedData) {
        this.count = count;
        this.tenantId = tenantId;
        this.collectedData = collectedData;
    }

    /**
     * This form does not set tenantId, so it stays null unless a setter assigns it.
     */
    public TenantDataCollectedSaveRequest(int count, TenantDataCollectInfo dataCollectDto, Object collectedData, boolean isDebugMode) {
        this.count = count;
        this.tenantDataCollectDto = dataCollectDto;
        this.collectedData = collectedData;
        this.isDebugMode = isDebugMode;
    }

    /**
     * Declared by hand, so Lombok generates no getter of its own for the boolean field.
     */
    public boolean isDebugMode() {
        return isDebugMode;
    }

    @Override
    public String toString() {
        // Only count, tenantId and collectedData are printed; the collect info and the debug flag
        // are omitted.
        return "TenantDataCollectedSaveRequest{" +
                ", count=" + count +
                "tenantId='" + tenantId + '\'' +
                ", collectedData=" + collectedData +
                '}';
    }
}
