/*
 * Holds the outcome of one tenant data collection, built only through static factories. These
 * produce SUCCEED with data, or FAILED with a reason, an exception or nothing. Callers test
 * isFailed and read getFailedReason, which falls back from the stored text to the exception
 * message to an empty string.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Data transfer object for tenant data collected.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class TenantDataCollectResponse {
    /**
     * Set only by the factories; FAILED responses carry no collected data.
     */
    private TenantDataCollectResponse.RESULT result;
    private TenantDataCollected collectedData;
    private String failedReason;
    private Throwable throwable;


    private TenantDataCollectResponse() {
    }

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    /**
     * This explicit getter replaces Lombok's: a non-empty stored reason wins, then the throwable's
     * message, then ""; notImplementedYet() therefore reports "".
     */
    public String getFailedReason() {
        if (!StringUtils.isEmpty(failedReason)) {
            return failedReason;
        }

        return !Objects.isNull(throwable) ? Utils.getMessage(throwable) : "";
    }

    public static TenantDataCollectResponse finish(TenantDataCollected collectedData) {
        // A null payload is turned into a FAILED response with a localized no-response reason
        // instead of a SUCCEED without data.
        if (collectedData == null) {
            return failed(Lang.get("services.mt.tenant.data.collect.type.noresponse"));
        }
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.SUCCEED;
        response.collectedData = collectedData;
        return response;
    }

    public static TenantDataCollectResponse failed(String failedReason) {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        response.failedReason = failedReason;
        return response;
    }

    public static TenantDataCollectResponse failedWithException(Throwable throwable) {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        response.throwable = throwable;
        // The message is copied into failedReason too, so getFailedReason returns it without
        // consulting the throwable.
        response.failedReason = Utils.getMessage(throwable);
        return response;
    }

    public static TenantDataCollectResponse notImplementedYet() {
        TenantDataCollectResponse response = new TenantDataCollectResponse();
        response.result = RESULT.FAILED;
        return response;
    }

    public boolean isFailed() {
        // A response counts as failed even with SUCCEED if collectedData was later set to null
        // through the setter.
        return result == RESULT.FAILED || collectedData == null;
    }

    @Override
    public String toString() {
        return "{" +
                "result=" + result +
                ", collectedData=" + collectedData +
                ((result == RESULT.FAILED) ? (", failedReason='" + getFailedReason() + "'") : "") +
                '}';
    }
}
