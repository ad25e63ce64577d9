package com.company.product.lib.netapp.exception;

/**
 * An ONTAP REST API call failed; carries the HTTP status and ONTAP's error message when the
 * cluster answered.
 */
public class NetAppApiException extends Exception {

    private final Integer httpResponseCode;
    private final String httpResponseMessage;

    public NetAppApiException(final Integer httpResponseCode, final String httpResponseMessage) {
        super("ONTAP API error " + httpResponseCode + ": " + httpResponseMessage);
        this.httpResponseCode = httpResponseCode;
        this.httpResponseMessage = httpResponseMessage;
    }

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getHttpResponseMessage() {
        return httpResponseMessage;
    }
}
