package com.company.product.services.backup.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * The backup part's step among the tenant defaults (enabled after the licensing defaults, before
 * the repository services). A tenant needs no backup row to start: repositories are added by the
 * user, and the repository settings (system.repository.default.*) come from their metadata. So
 * no lifecycle step is overridden.
 */
@Service("backupServiceDefaults")
public class BackupServiceDefaults implements TenantLifecycleAware {
}
