/*
 * Result of the last step of a credentials reset. The three factories set the login for OK and a
 * reason for each failure; the @Data setters still allow other combinations, and isSuccess tests
 * only the result.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of ending a credentials reset; on success the login whose password was reset.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FinishUserCredentialsResetResponse {

  public enum FINISH_RESULT {
    OK, FAIL_OTHER, FAIL_BLOCKED_WAIT
  }

  private FINISH_RESULT result;
  private String reason;
  private String login;

  public boolean isSuccess() {
    return result == FINISH_RESULT.OK;
  }

  public static FinishUserCredentialsResetResponse ok(String login) {
    return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.OK).setLogin(login);
  }

  public static FinishUserCredentialsResetResponse failOther(String reason) {
    return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.FAIL_OTHER).setReason(reason);
  }

  public static FinishUserCredentialsResetResponse failBlockedWait(String reason) {
    return new FinishUserCredentialsResetResponse().setResult(FINISH_RESULT.FAIL_BLOCKED_WAIT).setReason(reason);
  }
}
