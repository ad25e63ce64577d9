package com.company.product.libs.vcloud.service.exception;

import com.company.product.libs.vcloud.model.TaskError;

/**
 * The Cloud Director user lacks the rights for the call.
 */
public class AccessForbiddenException extends HttpException {

    private static final long serialVersionUID = 1L;

    public AccessForbiddenException(String message) {
        super(403, message, null);
    }

    public AccessForbiddenException(String message, TaskError taskError) {
        super(403, message, taskError);
    }
}
