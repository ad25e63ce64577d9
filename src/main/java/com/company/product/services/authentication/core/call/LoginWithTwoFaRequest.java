package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The second sign-in step: the code of the authenticator app (TOTP) or the code sent by email.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoginWithTwoFaRequest {

  private String keyCode;
  /** the code was sent to an email address instead of coming from the authenticator app */
  private boolean emailCode;
  private String callerIdentifier;
  private String sourceHost;
}
