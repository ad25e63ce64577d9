package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * End of a credentials reset: the security token the user received; it becomes the user's password.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FinishUserCredentialsResetRequest {

  private String token;
  private String callerIdentifier;
}
