/*
 * Immutable result of a bind, made only through its four static factories because the constructor
 * is private. success carries the connection and no reason, while each failure factory carries a
 * reason and a null connection, so getConnection has a value to give only when isSuccess is true.
 * The failure kinds keep bad credentials, an unreachable controller and everything else apart.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.ldap.dto.LdapConnection;

import lombok.Getter;

/**
 * The outcome of a bind to a domain controller: the open connection, or why it failed.
 */
@Getter
public class LdapAuthenticateResponse {

  public enum RESULT {
    OK,
    FAIL_INVALID_USERNAME_OR_PASSWORD,
    FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE,
    FAIL_OTHER
  }

  private final RESULT result;
  private final String reason;
  private final LdapConnection connection;

  private LdapAuthenticateResponse(RESULT result, String reason, LdapConnection connection) {
    this.result = result;
    this.reason = reason;
    this.connection = connection;
  }

  public boolean isSuccess() {
    return result == RESULT.OK;
  }

  public static LdapAuthenticateResponse success(LdapConnection connection) {
    return new LdapAuthenticateResponse(RESULT.OK, null, connection);
  }

  public static LdapAuthenticateResponse failInvalidUsernameOrPassword(String reason) {
    return new LdapAuthenticateResponse(RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD, reason, null);
  }

  public static LdapAuthenticateResponse failDcNotReachable(String reason) {
    return new LdapAuthenticateResponse(RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE, reason, null);
  }

  public static LdapAuthenticateResponse failOther(String reason) {
    return new LdapAuthenticateResponse(RESULT.FAIL_OTHER, reason, null);
  }
}
