/*
 * Checked exception thrown by the Active Directory domain calls; each of its four constructors
 * passes its message and cause unchanged to Exception.
 */
package com.company.product.api.services.userrole.ad.addomain;

/**
 * An Active Directory domain API call failed.
 */
public class ADDomainManagementException extends Exception {

  public ADDomainManagementException() {
    super();
  }

  public ADDomainManagementException(String message) {
    super(message);
  }

  public ADDomainManagementException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps the underlying failure attached as the cause.
   */
  public ADDomainManagementException(String message, Throwable cause) {
    super(message, cause);
  }

}
