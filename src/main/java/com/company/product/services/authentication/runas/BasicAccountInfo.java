/*
 * Holds a user id and tenant identifier pair that says whose context code should run in. Static
 * factories fill the pair from explicit values, from the current user and tenant that
 * AuthenticationInfoService and MultitenancyInfoService report, or from the system user id in
 * PlatformConstants. The fields are set only in the private constructor. Checks such as
 * isSystemUser and isMasterTenant delegate to those services, so the object carries only the two
 * values. Equality and hashing use both fields, so both must be non-null there.
 */
package com.company.product.services.authentication.runas;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * Basic account info implementation
 */
public class BasicAccountInfo implements AccountInfo {
  private Long   userId;
  private String tenantIdentifier;

  private BasicAccountInfo(Long userId, String tenantIdentifier) {
    this.userId = userId;
    this.tenantIdentifier = tenantIdentifier;
  }

  /**
   * Takes the same values as create(Long, String) in the opposite order; since the types differ,
   * swapped arguments fail to compile rather than mix up the fields.
   */
  public static BasicAccountInfo createFrom(String tenantIdentifier, Long userId) {
    return new BasicAccountInfo(userId, tenantIdentifier);
  }

  public static BasicAccountInfo create(Long userId, String tenantIdentifier) {
    return new BasicAccountInfo(userId, tenantIdentifier);
  } 
  
  /**
   * Captures the current user and tenant at call time, so a later switch of the current context
   * does not change the returned object; createCurrent does the same.
   */
  public static BasicAccountInfo create() {
    return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifier());
  }

  public static BasicAccountInfo createCurrent() {
    return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifier());
  }

  /**
   * Unlike create() and createSystem(), reads the tenant through the EvenIfEmpty getter.
   */
  public static BasicAccountInfo create(Long userId) {
    return new BasicAccountInfo(userId, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
  }
  
  public static BasicAccountInfo createSystem() {
    return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, MultitenancyInfoService.getTenantIdentifier());
  }
  
  /**
   * Declared to return AccountInfo rather than BasicAccountInfo, unlike the other factories.
   */
  public static AccountInfo createSystem(String tid) {
    return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, tid);
  }
  
  /**
   * Both master factories fix the tenant identifier to the literal "0"; whether isMasterTenant
   * then answers true is decided by MultitenancyInfoService.
   */
  public static BasicAccountInfo createMasterSystem() {
    return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, "0");
  }
  
  public static BasicAccountInfo createMaster(Long userId) {
    return new BasicAccountInfo(userId, "0");
  }
  
  public static BasicAccountInfo createEvenIfEmpty() {
    return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
  }
  
  
  /**
   * Null in gives null out; otherwise both values are read through the AccountInfo interface, so
   * any implementation can be copied into this class.
   */
  public static BasicAccountInfo copyOf(AccountInfo original) {
    return original == null ? null : new BasicAccountInfo(original.getUserId(), original.getTenantIdentifier());
  }

  @Override
  public boolean belongsToTenant(String someTenantIdentifier) {
    // The argument must be non-null or a NullPointerException is thrown; a null tenant on this
    // object simply yields false.
    return someTenantIdentifier.equals(tenantIdentifier);
  }

  @Override
  public Long getUserId() {
    return userId;
  }

  @Override
  public boolean isMasterTenant() {
    return MultitenancyInfoService.isMasterTenant(tenantIdentifier);
  }

  @Override
  public boolean isSystemUser() {
    return AuthenticationInfoService.isSystemUser(userId);
  }

  @Override
  public boolean isAnonymousUser() {
    return AuthenticationInfoService.isAnonymousUser(userId);
  }

  
  /**
   * Not part of AccountInfo, unlike hasTenant, so it is only reachable through a BasicAccountInfo
   * reference.
   */
  public boolean hasUser() {
    return userId != null;
  }
  
  @Override
  public boolean hasTenant() {
    return tenantIdentifier != null;
  }
  
  @Override
  public String getTenantIdentifier() {
    return tenantIdentifier;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    BasicAccountInfo that = (BasicAccountInfo) o;

    // Throws NullPointerException if this object's tenant or user id is null; a null on the other
    // object just gives false.
    if (!tenantIdentifier.equals(that.tenantIdentifier))
      return false;
    return userId.equals(that.userId);

  }

  @Override
  public int hashCode() {
    // Throws on null fields just as equals does, so null-holding instances cannot be used as hash
    // keys.
    int result = userId.hashCode();
    result = 31 * result + tenantIdentifier.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "AccountInfo{" +
           "userId=" + userId +
           ", tenantIdentifier='" + tenantIdentifier + '\'' +
           '}';
  }
}
