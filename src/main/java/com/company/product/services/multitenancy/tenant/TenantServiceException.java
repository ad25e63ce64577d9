/*
 * Wraps failures of TenantService and TenantStatsUpdater. Each constructor passes its message and
 * cause unchanged to GenericServiceException.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A tenant record operation failed.
 */
public class TenantServiceException extends GenericServiceException {

  public TenantServiceException() {
    super();
  }

  public TenantServiceException(String message) {
    super(message);
  }

  /**
   * This is the form both services use, so getCause holds the real failure.
   */
  public TenantServiceException(Throwable cause) {
    super(cause);
  }

  public TenantServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
