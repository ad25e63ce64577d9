/*
 * The exception type for Active Directory domain operations; it carries a message, a wrapped cause
 * or both, and hands them to GenericServiceException.
 */
package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An Active Directory domain operation failed.
 */
public class AdDomainServiceException extends GenericServiceException {

  public AdDomainServiceException() {
    super();
  }

  public AdDomainServiceException(String message) {
    super(message);
  }

  /**
   * Used to wrap unexpected throwables while keeping them as the cause.
   */
  public AdDomainServiceException(Throwable cause) {
    super(cause);
  }

  public AdDomainServiceException(String message, Throwable cause) {
    super(message, cause);
  }

}
