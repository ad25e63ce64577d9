/*
 * Exception type for the tenant database package; each of its four constructors hands the message,
 * the cause or both unchanged to the matching GenericServiceException constructor.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Opening, closing or setting up a tenant database failed.
 */
public class DatabaseControlServiceException extends GenericServiceException {

  public DatabaseControlServiceException() {
    super();
  }

  public DatabaseControlServiceException(String message) {
    super(message);
  }

  public DatabaseControlServiceException(Throwable cause) {
    super(cause);
  }

  public DatabaseControlServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
