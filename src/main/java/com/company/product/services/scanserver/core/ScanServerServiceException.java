/*
 * Service exception that can carry a REASON, letting callers map a failure to its localized
 * message. Constructors that take a REASON store it; the others leave it null.
 */
package com.company.product.services.scanserver.core;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.scanserver.ScanServerServiceConstants;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ScanServerServiceException extends GenericServiceException {

  /**
   * Stays null unless a REASON-taking constructor sets it; Lombok generates getReason.
   */
  @Getter
  private ScanServerServiceConstants.REASON reason = null;

  public ScanServerServiceException() {
    super();
  }

  public ScanServerServiceException(String message) {
    super(message);
  }

  /**
   * Delegates with a null reason, so getReason returns null for exceptions built from a bare
   * cause.
   */
  public ScanServerServiceException(final Throwable cause) {
    this(cause, null);
  }

  public ScanServerServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The message becomes the reason's description; String.valueOf turns a null description into
   * "null". A null reason throws NullPointerException while the argument is evaluated.
   */
  public ScanServerServiceException(final ScanServerServiceConstants.REASON reason) {
    super(String.valueOf(reason.getDescription()));
    this.reason = reason;
  }

  public ScanServerServiceException(final Throwable cause, final ScanServerServiceConstants.REASON reason) {
    super(cause);
    this.reason = reason;
  }

  public ScanServerServiceException(final String message, final ScanServerServiceConstants.REASON reason) {
    super(message);
    this.reason = reason;
  }
}
