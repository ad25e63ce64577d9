/*
 * Carries the failure of a user account operation. Each constructor passes its arguments straight
 * to GenericServiceException, and UserService wraps any caught Throwable through the cause form.
 */
package com.company.product.services.authentication.user;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A user account operation failed.
 */
public class UserServiceException extends GenericServiceException {

  public UserServiceException() {
    super();
  }

  public UserServiceException(String message) {
    super(message);
  }

  public UserServiceException(Throwable cause) {
    super(cause);
  }

  public UserServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
