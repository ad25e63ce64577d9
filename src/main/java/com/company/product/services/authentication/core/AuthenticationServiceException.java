/*
 * Exception of the authentication service; its four constructors pass the message and the cause to
 * GenericServiceException unchanged.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A sign-in, credential or account operation failed.
 */
public class AuthenticationServiceException extends GenericServiceException {

  public AuthenticationServiceException() {
    super();
  }

  public AuthenticationServiceException(String message) {
    super(message);
  }

  public AuthenticationServiceException(Throwable cause) {
    super(cause);
  }

  public AuthenticationServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
