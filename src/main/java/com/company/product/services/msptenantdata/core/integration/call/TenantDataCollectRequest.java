/*
 * Builds the request sent for one tenant's data collection, bundling the tenant's collect info
 * with a collect count. The factory derives tenantId from the info's UUID, and toString prints a
 * short form.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * An request object used for data collect.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Data
public class TenantDataCollectRequest {
    String tenantId;
    int collectCount;
    TenantDataCollectInfo tenantDataCollectInfo;

    /**
     * With both constructors private, outside code builds instances only through create; after
     * that, the Lombok chained setters can change them.
     */
    private TenantDataCollectRequest() {
    }

    public static TenantDataCollectRequest create(TenantDataCollectInfo dataCollectInfo, int collectCount) {
        return new TenantDataCollectRequest(dataCollectInfo, collectCount);
    }

    private TenantDataCollectRequest(TenantDataCollectInfo dataCollectInfo, int collectCount) {
        this.tenantDataCollectInfo = dataCollectInfo;
        // tenantId is copied from the info's UUID at creation, so a null info throws
        // NullPointerException here; a later setter on either field does not keep the two in step.
        this.tenantId = dataCollectInfo.getUuid();
        this.collectCount = collectCount;
    }

    /**
     * Converts {@link TenantDataCollectRequest} into a String in lite format
     *
     * @return converted String
     */
    @Override
    public String toString() {
        // The info may be null after a setter call, so the first-collect flag falls back to an
        // empty string.
        return "TenantDataCollectRequest{" +
                ", tenantId='" + tenantId + '\'' +
                ", isFistCollect='" + (tenantDataCollectInfo != null ? tenantDataCollectInfo.isFirstCollect() : "") + '\'' +
                ", collectCount='" + collectCount + '\'' +
                '}';
    }
}
