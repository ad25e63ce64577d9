package com.company.product.libs.vcloud.service.exception;

import com.company.product.libs.vcloud.model.TaskError;

/**
 * Cloud Director refused the login (wrong user name or password, or the session expired).
 */
public class AuthInvalidException extends HttpException {

    private static final long serialVersionUID = 1L;

    public AuthInvalidException(String message) {
        super(401, message, null);
    }

    public AuthInvalidException(String message, TaskError taskError) {
        super(401, message, taskError);
    }
}
