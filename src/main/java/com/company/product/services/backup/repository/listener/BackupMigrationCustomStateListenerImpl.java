/*
 * Receives opaque custom-state bytes from a running migration job, stores them on the migration
 * context and logs them as a hex dump. Both steps run under the given account through
 * RunAsService.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class BackupMigrationCustomStateListenerImpl implements JobCustomStateListener {
    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;

    private BackupRepository repository;

    private Savepoint savepoint;
    private AccountInfo accountInfo;
    private RepositoryMigrationContext context;
    /**
     * One encoder is shared by all instances and turns the bytes into the hex dump text for the
     * log. Null bytes are logged as null instead.
     */
    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    public BackupMigrationCustomStateListenerImpl(Alerter alerter,RunAsService runAsService, GenericResolver gr,
                                                  BackupRepository repository, Savepoint savepoint, AccountInfo accountInfo,
                                                  RepositoryMigrationContext context) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.savepoint = savepoint;
        this.repository = repository;
        this.accountInfo = accountInfo;
        this.context = context;
    }

    @Override
    public boolean report(final byte[] customState) {
        // A one-element array lets the lambda pass back a result, since a lambda cannot assign a
        // local variable. It stays null if the task does not run to its end.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            // The context is set before logging, so the state is kept even if building the log
            // line fails.
            context.setCustomState(customState);
            alerter.l7info("activity.backup.federated.repo.migration.savepoint.custom.state.received",
                    savepoint.getUuid(), customState != null ? HEX_DUMP_ENCODER.encode(customState) : null);
            result[0] = true;
        }, accountInfo);
        // Null means the task never reached its last step, and that is reported as false.
        return result[0] != null && result[0];
    }

}
