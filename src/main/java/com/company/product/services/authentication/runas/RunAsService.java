package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;

/**
 * Runs a closure as the given account (user and tenant), restoring the caller's context afterwards.
 */
public interface RunAsService {

  void runAs(ExecuteClosure closure, @N AccountInfo accountInfo) throws Exception;

  /**
   * Runs the closure as the account; anything it throws is logged, not passed on.
   */
  void runAsNoException(ExecuteClosure closure, @N AccountInfo accountInfo);

  /**
   * The same for plain Runnable code (a lambda goes to the ExecuteClosure form, which is more specific).
   */
  default void runAsNoException(Runnable code, @N AccountInfo accountInfo) {
    runAsNoException((ExecuteClosure) code::run, accountInfo);
  }
}
