/*
 * Result of one sign-in step, built through the static factories. success sets firstLogin,
 * userInfo and configured and leaves the reason null; each fail variant goes through fail and sets
 * only the result and the reason, leaving userInfo null and both flags false. isSuccess compares
 * the result with OK alone.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.model.UserInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of a sign-in step.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoginResponse {

  public enum RESULT {
    OK,
    FAIL_OTHER,
    FAIL_BLOCKED_WAIT,
    FAIL_TENANT_DISABLED,
    FAIL_REMOTE_TENANT_LOGIN,
    FAIL_USER_DISABLED,
    FAIL_NOT_CONFIGURED,
    FAIL_EMAIL_USED,
    FAIL_DOMAIN_NOT_REACHABLE
  }

  private RESULT result;
  private String reason;
  /** the user signed in for the first time */
  private boolean firstLogin;
  /** the mandatory configuration (inventory, transporters) is done */
  private boolean configured;
  private UserInfo userInfo;

  public boolean isSuccess() {
    return result == RESULT.OK;
  }

  public static LoginResponse success(boolean firstLogin, UserInfo userInfo, boolean configured) {
    return new LoginResponse().setResult(RESULT.OK).setFirstLogin(firstLogin).setUserInfo(userInfo).setConfigured(configured);
  }

  /**
   * The named failure factories delegate here; passing OK gives a success with a null userInfo.
   */
  public static LoginResponse fail(RESULT result, String reason) {
    return new LoginResponse().setResult(result).setReason(reason);
  }

  public static LoginResponse failOther(String reason) {
    return fail(RESULT.FAIL_OTHER, reason);
  }

  public static LoginResponse failBlockedWait(String reason) {
    return fail(RESULT.FAIL_BLOCKED_WAIT, reason);
  }

  public static LoginResponse failTenantDisabled(String reason) {
    return fail(RESULT.FAIL_TENANT_DISABLED, reason);
  }

  public static LoginResponse failRemoteTenantLogin(String reason) {
    return fail(RESULT.FAIL_REMOTE_TENANT_LOGIN, reason);
  }

  public static LoginResponse failUserDisabled(String reason) {
    return fail(RESULT.FAIL_USER_DISABLED, reason);
  }

  public static LoginResponse failNotConfigured(String reason) {
    return fail(RESULT.FAIL_NOT_CONFIGURED, reason);
  }

  public static LoginResponse failDomainNotReachable(String reason) {
    return fail(RESULT.FAIL_DOMAIN_NOT_REACHABLE, reason);
  }

  /**
   * The email address of the Active Directory account is already used by another user.
   */
  public static LoginResponse failEmailUsed(String email) {
    // The address goes into the reason field as it is, so for this result the reason is data, not
    // message text.
    return fail(RESULT.FAIL_EMAIL_USED, email);
  }
}
