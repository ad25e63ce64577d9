/*
 * Holds a signed-in user's Spring Security token. The login serves as both principal and name, the
 * permission map's values become the authorities, and the user id and tenant are wrapped into an
 * AccountInfo at construction. Every field except the account is final, and setAccountInfo can
 * replace the account later. The token marks itself authenticated as soon as it is built.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The security token of a signed-in user (or of a tenant's system user): the login as principal, the granted
 * permissions, the account (user id and tenant) and the state of the two-factor sign-in.
 */
public class UserAuthenticationToken extends AbstractAuthenticationToken implements AccountInfoSupport {

  private static final long serialVersionUID = 1L;

  public enum TWO_FA_LOGIN_STATUS {
    /** the user has no two-factor sign-in */
    NOT_REQUIRED,
    /** the password step is done, the second factor is awaited */
    PENDING,
    /** both steps are done */
    LOGGED_IN
  }

  private final String login;
  private final Object credentials;
  private final Map<String, ? extends GrantedAuthority> permissions;
  private AccountInfo accountInfo;
  private final String userEmail;
  private final DateTime firstLogin;
  private final DateTime tokenCreated;
  private final TWO_FA_LOGIN_STATUS twoFaLoginStatus;

  public UserAuthenticationToken(String login, Object credentials, Map<String, ? extends GrantedAuthority> permissions,
      Long userId, String tenantUuid, String userEmail, DateTime firstLogin, DateTime tokenCreated,
      TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
    // The parent takes permissions.values() as its authorities, so the map must not be null. The
    // map itself is kept so that hasPermission can look permissions up by name.
    super(permissions.values());
    this.login = login;
    this.credentials = credentials;
    this.permissions = permissions;
    this.accountInfo = BasicAccountInfo.create(userId, tenantUuid);
    this.userEmail = userEmail;
    this.firstLogin = firstLogin;
    this.tokenCreated = tokenCreated;
    this.twoFaLoginStatus = twoFaLoginStatus;
    // This is set for every status, PENDING included, so the two-factor step is known only from
    // getTwoFaLoginStatus and not from isAuthenticated.
    setAuthenticated(true);
  }

  /**
   * A null name gives false without consulting the map.
   */
  public boolean hasPermission(String permission) {
    return permission != null && permissions.containsKey(permission);
  }

  @Override
  public Object getCredentials() {
    return credentials;
  }

  @Override
  public Object getPrincipal() {
    return login;
  }

  @Override
  public String getName() {
    return login;
  }

  @Override
  public AccountInfo getAccountInfo() {
    return accountInfo;
  }

  @Override
  public void setAccountInfo(AccountInfo accountInfo) {
    this.accountInfo = accountInfo;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public DateTime getFirstLogin() {
    return firstLogin;
  }

  public DateTime getTokenCreated() {
    return tokenCreated;
  }

  public TWO_FA_LOGIN_STATUS getTwoFaLoginStatus() {
    return twoFaLoginStatus;
  }

  @Override
  public boolean equals(Object o) {
    // Equality comes from the parent, which reads principal, credentials, details, authorities and
    // the authenticated flag through its own accessors; the email, dates, two-factor status and
    // account held here play no part in it.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
