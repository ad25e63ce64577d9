package com.company.product.libs.vcloud.service.exception;

import com.company.product.libs.vcloud.model.TaskError;

/**
 * A Cloud Director call answered with an error status; the error document, when there is one,
 * says why.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final transient TaskError taskError;

    public HttpException(int statusCode, String message, TaskError taskError) {
        super(message);
        this.statusCode = statusCode;
        this.taskError = taskError;
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
        this.taskError = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public TaskError getTaskError() {
        return taskError;
    }
}
