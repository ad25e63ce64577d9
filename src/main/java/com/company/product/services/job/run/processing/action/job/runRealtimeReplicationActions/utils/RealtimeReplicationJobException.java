package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.features.realtime.replication.Constants;

import java.lang.reflect.Method;

/**
 * A failed real-time replication call: either an internal error with a message, or an unsuccessful
 * response of the journal service / I/O filter daemon, whose API error code (if the response
 * carries one) tells a connection problem from other failures.
 */
public class RealtimeReplicationJobException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Object response;
    private final Constants.ERROR apiError;

    /**
     * @param type    short kind of the error, e.g. "Internal error"
     * @param message what went wrong
     */
    public RealtimeReplicationJobException(String type, String message) {
        super(type + ": " + message);
        this.response = null;
        this.apiError = null;
    }

    /**
     * @param type    short kind of the error, e.g. "Internal error"
     * @param message what went wrong
     * @param cause   the failure behind it
     */
    public RealtimeReplicationJobException(String type, String message, Throwable cause) {
        super(type + ": " + message, cause);
        this.response = null;
        this.apiError = null;
    }

    /**
     * An unsuccessful API response. Its error code is taken from the response's getError() when
     * the response type has one.
     */
    public RealtimeReplicationJobException(Object response) {
        super(String.valueOf(response));
        this.response = response;
        this.apiError = readApiError(response);
    }

    public Object getResponse() {
        return response;
    }

    /**
     * @return the API error code of the response, or null
     */
    public Constants.ERROR getApiError() {
        return apiError;
    }

    private static Constants.ERROR readApiError(Object response) {
        if (response == null) {
            return null;
        }
        try {
            Method getter = response.getClass().getMethod("getError");
            Object value = getter.invoke(response);
            return value instanceof Constants.ERROR error ? error : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
