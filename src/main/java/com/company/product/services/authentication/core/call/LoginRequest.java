package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A sign-in with login and password; a null username asks for the sign-in with the default credentials (the only
 * user has no password yet).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoginRequest {

  private String username;
  private String password;
  /** identifies the caller for the lockout counters (its address) */
  private String callerIdentifier;
  /** the host the request came from, for the events */
  private String sourceHost;
}
