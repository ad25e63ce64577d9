/*
 * Checked exception for the tenant management calls; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.company.product.api.services.multitenancy;

/**
 * A tenant management API call failed.
 */
public class MultitenancyManagementException extends Exception {

  public MultitenancyManagementException() {
    super();
  }

  public MultitenancyManagementException(String message) {
    super(message);
  }

  /**
   * With only a cause, Exception takes its message from cause.toString() when the cause is not
   * null.
   */
  public MultitenancyManagementException(Throwable cause) {
    super(cause);
  }

  public MultitenancyManagementException(String message, Throwable cause) {
    super(message, cause);
  }

}
