package com.company.product.services.authentication.core.call;

import com.company.product.services.i18n.Lang;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of starting a credentials reset.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class InitiateUserCredentialsResetResponse {

  public enum START_RESULT {
    /** the token was written to the local file */
    OK_LOCAL,
    /** the token was sent by email */
    OK_EMAIL,
    FAIL_OTHER,
    FAIL_BLOCKED_WAIT,
    /** no way to deliver the token (no email configured or known) */
    FAIL_IMPOSSIBLE
  }

  private START_RESULT result;
  private String reason;
  /** the reset through the local file is possible for this user */
  private boolean canDoLocal;

  public boolean isSuccess() {
    return result == START_RESULT.OK_LOCAL || result == START_RESULT.OK_EMAIL;
  }

  public static InitiateUserCredentialsResetResponse failOther(String reason, boolean canDoLocal) {
    return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_OTHER).setReason(reason).setCanDoLocal(canDoLocal);
  }

  public static InitiateUserCredentialsResetResponse failBlockedWait(String reason) {
    return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_BLOCKED_WAIT).setReason(reason);
  }

  public static InitiateUserCredentialsResetResponse failImpossible(boolean canDoLocal) {
    return new InitiateUserCredentialsResetResponse().setResult(START_RESULT.FAIL_IMPOSSIBLE)
        .setReason(Lang.get("services.auth.reset.impossible")).setCanDoLocal(canDoLocal);
  }
}
