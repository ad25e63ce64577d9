/*
 * Gives a visitor who has not signed in a Spring Security anonymous token that also carries an
 * account (user id and tenant) and a permission map keyed by name. The map's values become the
 * token's authorities, and hasPermission looks only at the keys.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import java.util.Map;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The token of a visitor who has not signed in; it still carries the tenant the request is for.
 */
public class AnonymousUserAuthenticationToken extends AnonymousAuthenticationToken implements AccountInfoSupport {

  private static final long serialVersionUID = 1L;

  private final Map<String, GrantedAuthority> permissions;
  private AccountInfo accountInfo;

  public AnonymousUserAuthenticationToken(String key, Object principal, Map<String, GrantedAuthority> permissions,
      String tenantIdentifier, Long userId) {
    super(key, principal, permissions.values());
    this.permissions = permissions;
    // The account is built from the user id and tenant at construction, and setAccountInfo can
    // replace it later.
    this.accountInfo = BasicAccountInfo.create(userId, tenantIdentifier);
  }

  public boolean hasPermission(String permission) {
    // A null name gives false without consulting the map.
    return permission != null && permissions.containsKey(permission);
  }

  @Override
  public AccountInfo getAccountInfo() {
    return accountInfo;
  }

  @Override
  public void setAccountInfo(AccountInfo accountInfo) {
    this.accountInfo = accountInfo;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash come from the parent, so the account and the permission map held here play
    // no part in them.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
