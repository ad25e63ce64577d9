package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.springframework.security.core.Authentication;

/**
 * A piece of work that runs in another tenant and/or as the system user, and returns a value.
 * <p>
 * {@code runAs...(tid)} switches only the tenant and keeps the current user; {@code runAsSystem...} and
 * {@code runAsMasterSystem...} also impersonate the tenant's system user. The caller's tenant and authentication
 * are restored afterwards. The {@code NoException} forms report a failure to the log and return null.
 */
public abstract class RunAsClosure {

  private static volatile RunAsService runAsService;

  /**
   * Set once the Spring context has created the run-as service ({@link RunAsClosureConfigurer}).
   */
  public static void setRunAsService(RunAsService service) {
    runAsService = service;
  }

  public abstract <T> T execute() throws Exception;

  // ---- current user, given tenant

  public <T> T runAs(String tid) throws Exception {
    return runInTenant(tid);
  }

  public <T> T runAsNoException(String tid) {
    try {
      return runInTenant(tid);
    } catch (Throwable t) {
      report(t);
      return null;
    }
  }

  public <T> T runAsMaster() throws Exception {
    return runInTenant("0");
  }

  public <T> T runAsMasterNoException() {
    return runAsNoException("0");
  }

  // ---- system user

  public <T> T runAsSystem(String tid) throws Exception {
    return runAsAccount(BasicAccountInfo.createSystem(tid));
  }

  public <T> T runAsSystemNoException(String tid) {
    try {
      return runAsSystem(tid);
    } catch (Throwable t) {
      report(t);
      return null;
    }
  }

  /**
   * The system user of the current tenant.
   */
  public <T> T runAsSystem() throws Exception {
    return runAsSystem(MultitenancyInfoService.getTenantIdentifier());
  }

  public <T> T runAsSystemNoException() {
    return runAsSystemNoException(MultitenancyInfoService.getTenantIdentifier());
  }

  public <T> T runAsMasterSystem() throws Exception {
    return runAsAccount(BasicAccountInfo.createMasterSystem());
  }

  public <T> T runAsMasterSystemNoException() {
    try {
      return runAsMasterSystem();
    } catch (Throwable t) {
      report(t);
      return null;
    }
  }

  // ---- any account

  @SuppressWarnings("unchecked")
  public <T> T runAsAccount(AccountInfo accountInfo) throws Exception {
    final Object[] result = new Object[1];
    RunAsService service = runAsService;
    if (service != null) {
      service.runAs(() -> result[0] = execute(), accountInfo);
      return (T) result[0];
    }
    // No Spring context yet (start-up): switch the tenant and the system token directly.
    String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
    Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
    try {
      MultitenancyInfoService.setTenantIdentifier(accountInfo.getTenantIdentifier());
      if (accountInfo.isSystemUser()) {
        AuthenticationService.impersonateSystemUser();
      }
      return execute();
    } finally {
      MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
      AuthenticationInfoService.setCurrentAuth(oldAuth);
    }
  }

  private <T> T runInTenant(String tid) throws Exception {
    String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
    boolean switchTenant = tid == null ? oldTid != null : !tid.equals(oldTid);
    if (!switchTenant) {
      return execute();
    }
    try {
      MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(tid);
      return execute();
    } finally {
      MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
    }
  }

  private static void report(Throwable t) {
    org.slf4j.LoggerFactory.getLogger(RunAsClosure.class).error("run-as closure failed", t);
  }
}
