package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the program still runs on its default credentials: exactly one enabled user, who has no password yet.
 * {@code defaultLogin} is that single user's login (also when a password is set).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CanUseDefaultCredentialsResponse {

  private String defaultLogin;
  /** the user without password, set only when the default credentials can be used */
  private User user;

  public boolean isPossible() {
    return user != null;
  }
}
