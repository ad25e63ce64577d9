/*
 * Increments a stored count of finished self-backups each time a BackupSystemFinishedEvent
 * arrives. When a tenant is enabled, it registers the self-backup schedule again under that
 * tenant's system identity. After injection, init hands this instance to the self-backup alerter's
 * addListenersForInstance.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Counts the self-backups that finished (system.product.usage.self.backup.run.count, read by the
 * product usage statistics). When a tenant is enabled, its scheduled self-backup is queued.
 */
@Service("selfBackupEventHandlingService")
public class SelfBackupEventHandlingService implements TenantLifecycleAware {

    /**
     * The lock is static, so every instance of this class shares it, and it keeps the read and the
     * write of the counter together.
     */
    private static final Object LOCK = new Object();

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private SelfBackupService selfBackupService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // This runs through runAsSystemNoException with the tenant id of the request, so
                // the options are read and the task is queued or removed in that context.
                selfBackupService.startScheduling();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @EventListener
    private void onBackupSystemFinished(BackupSystemFinishedEvent event) {
        try {
            // Serialized so runs finishing together are all counted.
            synchronized (LOCK) {
                // A missing value counts as 0; with 4 stored, "5" is written back.
                int count = settingsService.getIntegerValue(SettingsConstants.SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT, 0);
                settingsService.setValueSilent(SettingsConstants.SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT, String.valueOf(count + 1));
            }
        } catch (Exception e) {
            // A failure to read or write the count goes to the alerter instead of being thrown.
            alerter.error(e);
        }
    }
}
