/*
 * Models the outcome of one tenant data collect operation as succeeded, failed or stopped. The
 * constructor is private, so every instance comes from a static factory, and each factory sets the
 * result. Failed responses also carry a reason and, when built from an exception, the exception
 * itself. A stopped response answers false to both isSucceed and isFailed.
 */
package com.company.product.services.msptenantdata.core.operation.call;

import com.company.product.utils.Utils;

import lombok.Getter;

@Getter

public class TenantDataCollectOperationResponse {

    private RESULT result;
    private String failedReason;
    private Throwable throwable;

    private TenantDataCollectOperationResponse() {
    }

    /**
     * Transform the result data into a succeed response
     */
    public static TenantDataCollectOperationResponse succeed() {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.SUCCEED;
        return response;
    }

    /**
     * Transform the result data into stopped response
     */
    public static TenantDataCollectOperationResponse stopped() {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.STOPPED;
        return response;
    }

    /**
     * Transform into failed response
     */
    public static TenantDataCollectOperationResponse failed(Throwable throwable) {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.FAILED;
        response.throwable = throwable;
        // The reason is taken from the exception, so both failed forms expose text through
        // getFailedReason.
        response.failedReason = Utils.getMessage(throwable);
        return response;
    }

    /**
     * Transform into failed response
     */
    public static TenantDataCollectOperationResponse failed(String failedReason) {
        TenantDataCollectOperationResponse response = new TenantDataCollectOperationResponse();
        response.result = RESULT.FAILED;
        // This form leaves the throwable null, so a failed response can have a reason without an
        // exception.
        response.failedReason = failedReason;
        return response;
    }

    public boolean isSucceed() {
        return RESULT.SUCCEED == result;
    }

    public boolean isFailed() {
        return RESULT.FAILED == result;
    }

    /**
     * Easy to see and debug
     */
    @Override
    public String toString() {
        // For example, a failure with reason "timeout" prints {result=FAILED,
        // failedReason='timeout'}, while a success prints just {result=SUCCEED}.
        return "{result=" + result +
                (result == RESULT.FAILED ? ", failedReason='" + getFailedReason() + '\'' : "") +
                '}';
    }

    private enum RESULT {
        SUCCEED,
        FAILED,
        STOPPED
    }
}
