package com.company.product.services.security.user.core.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Switch two-factor sign-in on or off for the given users; either way their two-factor set-up starts anew.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnableTwoFaRequest {

  private Long[] userIds;
  private boolean enable;
}
