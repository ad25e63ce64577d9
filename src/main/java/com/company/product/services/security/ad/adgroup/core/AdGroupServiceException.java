/*
 * The exception type for Active Directory group operations; each constructor passes its message
 * and cause straight to GenericServiceException.
 */
package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An Active Directory group operation failed.
 */
public class AdGroupServiceException extends GenericServiceException {

  public AdGroupServiceException() {
    super();
  }

  public AdGroupServiceException(String message) {
    super(message);
  }

  public AdGroupServiceException(Throwable cause) {
    super(cause);
  }

  public AdGroupServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
