package com.company.product.api.services.userrole.ad.adgroup;

/**
 * An Active Directory group API call failed.
 */
public class ADGroupManagementException extends Exception {

  public ADGroupManagementException(Throwable cause) {
    super(cause);
  }

}
