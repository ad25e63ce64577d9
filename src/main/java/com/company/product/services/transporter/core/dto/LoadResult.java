package com.company.product.services.transporter.core.dto;

/**
 * The handle of a queued transporter load request: the id the load manager gave the request (used to assign,
 * cancel or remove the load later) and what the request was registered for.
 */
public class LoadResult {

    private final long requestId;
    private final RequestDescription requestDescription;

    public LoadResult(long requestId, RequestDescription requestDescription) {
        this.requestId = requestId;
        this.requestDescription = requestDescription;
    }

    public long getRequestId() {
        return requestId;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    @Override
    public String toString() {
        return "LoadResult{" +
                "requestId=" + requestId +
                ", requestDescription=" + requestDescription +
                '}';
    }
}
