package com.company.product.services.multitenancy.core.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A tenant lifecycle or multitenancy operation failed.
 */
public class MultitenancyServiceException extends GenericServiceException {

  /** A silent failure is not reported again by the caller that catches it. */
  private boolean silent;

  public MultitenancyServiceException() {
    super();
  }

  public MultitenancyServiceException(String message) {
    super(message);
  }

  public MultitenancyServiceException(Throwable cause) {
    super(cause);
  }

  public MultitenancyServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public boolean isSilent() {
    return silent;
  }

  public MultitenancyServiceException setSilent(boolean silent) {
    this.silent = silent;
    return this;
  }
}
