package com.company.product.services.multitenancy.core.lifecycle;

/**
 * A service that takes part in a tenant's lifecycle. {@link TenantInitializationService} calls the steps in its
 * plans: enable (may fail, then the enabled services are disabled again), after-enable, disable, after-disable,
 * remove and after-remove. A service overrides the steps it needs.
 */
public interface TenantLifecycleAware {

  default void tenantEnable(TenantLifecycleRequest request) throws Exception {
  }

  default void tenantAfterEnable(TenantLifecycleRequest request) {
  }

  default void tenantDisable(TenantLifecycleRequest request) throws Exception {
  }

  default void tenantAfterDisable(TenantLifecycleRequest request) {
  }

  default void tenantRemove(TenantRemoveLifecycleRequest request) {
  }

  default void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
  }
}
