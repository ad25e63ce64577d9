package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;

import org.springframework.security.core.Authentication;

/**
 * Base of the sign-in operations: puts a security token into the current security context.
 */
public abstract class AbstractAuthenticationOperation {

  protected static void applySecurityToken(Authentication auth) {
    AuthenticationInfoService.setCurrentAuth(auth);
  }
}
