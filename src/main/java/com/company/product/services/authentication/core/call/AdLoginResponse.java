package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The outcome of an Active Directory sign-in: the user it resolved to, or the response that ends the sign-in early.
 * Neither set: the domain answered but has no such account.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AdLoginResponse {

  private User targetUser;
  private LoginResponse prematureLoginResponse;

  public boolean isSuccess() {
    return prematureLoginResponse == null;
  }
}
