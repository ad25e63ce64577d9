/*
 * Runs an ExecuteClosure under the user and tenant of a given AccountInfo, then puts back the
 * tenant identifier and Authentication that were current before. Both entry points go through
 * doRunClosure: runAs lets failures propagate, and runAsNoException reports them to the alerter
 * instead. A null account runs the closure in the caller's own context. A system account switches
 * tenant and impersonates the system user, and any other account is looked up by id and
 * impersonated. Restoration sits in finally blocks, so it happens whether the closure returns or
 * throws.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Run-as service
 * 
 * Impersonates user with specified tenant identifier and runs closure code from this user context.
 * The previous tenant identifier and authentication are restored afterwards.
 */
@Service
public class RunAsServiceImpl implements RunAsService {
  @Autowired
  private AuthenticationInfoService authenticationInfoService;
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter                   alerter;

  @Override
  public void runAs(final ExecuteClosure closure, @N final AccountInfo accountInfo) throws Exception {
    doRunClosure(closure, accountInfo);
  }

  @Override
  public void runAsNoException(final ExecuteClosure closure, @N final AccountInfo accountInfo) {
    try {
      doRunClosure(closure, accountInfo);
    } catch (Throwable t) {
      // Catching Throwable means even Errors are only reported here, and the caller gets no sign
      // of failure.
      alerter.error(t);
    }
  }

  private void doRunClosure(final ExecuteClosure closure, @N final AccountInfo accountInfo) throws Exception {
    if (accountInfo == null) {
      closure.execute();
    } else {
      if (accountInfo.isSystemUser()) {
        // Saved before any switch so the finally block can restore the caller's exact context,
        // with the EvenIfEmpty pair carrying an empty tenant through.
        String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
        try {
          MultitenancyInfoService.setTenantIdentifier(accountInfo.getTenantIdentifier());
          // The tenant is set before the system user is impersonated; both are restored
          // unconditionally, unlike the regular-user branch.
          AuthenticationService.impersonateSystemUser();
          closure.execute();
        } finally {
          MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
          AuthenticationInfoService.setCurrentAuth(oldAuth);
        }
      } else {

        // The lookup happens before anything is saved or switched, so UserNotFoundException leaves
        // tenant and authentication untouched.
        User user = authenticationInfoService.getUserById(accountInfo.getUserId());
        if (user == null)
          throw new UserNotFoundException(Lang.get("services.auth.runas.cannot.find.user", accountInfo.getUserId()));

        String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
        // Example: current tenant "t1" and account tenant "t1" give false, so the tenant is
        // neither set nor restored; "t2" would give true.
        boolean doTenantSetup = !ObjectUtils.safeEquals(oldTid, accountInfo.getTenantIdentifier());
        // A null current Authentication fails instanceof, so impersonation happens; it is skipped
        // only when the current account already has the same user id.
        boolean doUserSetup = !(oldAuth instanceof AccountInfoSupport)
                              || !ObjectUtils.safeEquals(((AccountInfoSupport) oldAuth).getAccountInfo().getUserId(),
                                                                      accountInfo.getUserId());
        // The user is impersonated first and the tenant set afterwards; each step runs only when
        // its flag says the context differs.
        try {
          // impersonate
          if (doUserSetup)
            AuthenticationService.impersonateUser(user,
                                              authenticationInfoService.getTenantUuid(user),
                                              authenticationInfoService.getRole(user));
          if (doTenantSetup)
            MultitenancyInfoService.setTenantIdentifier(accountInfo.getTenantIdentifier());
          closure.execute();
        } finally {
          // Only what was changed is restored, tenant first and then authentication.
          if (doTenantSetup)
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
          if (doUserSetup)
            AuthenticationInfoService.setCurrentAuth(oldAuth);
        }

      }
    }
  }


}
