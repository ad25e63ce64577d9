package com.company.product.services.authentication.runas;

/**
 * The user a run-as call names does not exist.
 */
public class UserNotFoundException extends Exception {

  public UserNotFoundException(String message) {
    super(message);
  }
}
