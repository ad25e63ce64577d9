package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Start of a credentials reset for the user with the given login or email address: the security token goes by
 * email, or (master tenant administrators) into the file forgot_password.txt of the program's folder.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class InitiateUserCredentialsResetRequest {

  private String searchString;
  private boolean resetViaEmail;
  private String callerIdentifier;
}
