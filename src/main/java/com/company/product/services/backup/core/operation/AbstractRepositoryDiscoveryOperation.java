package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the operations that discover a repository through the transporter that serves it
 * (create, open, attach): the plugin form of the repository, a fresh transporter before the call,
 * replies that are worth one more try, and the state of the federated repository a member belongs
 * to.
 */
public abstract class AbstractRepositoryDiscoveryOperation extends AbstractRepositoryOperation {

    /**
     * Wait before a repository call is tried again after a reply that can pass (a repository busy
     * with another process, an unavailable transporter).
     */
    private static final long RETRY_DELAY_MS = 30 * 1000L;

    @Autowired
    protected VolumeManagerService volumeManagerService;

    @Autowired
    @Lazy
    protected TransporterService transporterService;

    /**
     * The repository as the plugin sees it, built inside a read so lazy properties load; with
     * useDesiredValues the edited (not yet applied) settings are used.
     */
    protected PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                BackupRepository repository = gr.reattach(br);
                return (T) PluginDtoHelperService.toPluginType(gr, repository, useDesiredValues);
            }
        });
    }

    /**
     * Refreshes what is known about the transporter of the repository (version, capabilities)
     * before the repository call. A failure is only logged: the call reports an unavailable
     * transporter itself.
     */
    protected void refreshTransporterInfo(BackupRepository br, AbstractRequest.INITIATOR initiator) {
        try {
            TransporterHost th = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    BackupRepository repository = gr.reattach(br);
                    return (T) repository.getTransporterHostDesired();
                }
            });
            if (th != null) {
                transporterService.refreshTransporterInfo(th);
            }
        } catch (Throwable t) {
            alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.transporter.refresh.failed", initiator, t.getMessage());
            alerter.error(t);
        }
    }

    /**
     * Replies that can pass with time (a repository in use by another process or under
     * maintenance, a transporter that is not available yet) are waited for once when the
     * repository says the call can be retried and the operation is not stopped. True when the
     * caller should repeat the call.
     */
    protected boolean handleSpecialRepositoryResponse(BackupRepository br, RepositoryCallResponse response, Operation operation,
                                                      boolean canRetry, AbstractRequest.INITIATOR initiator) {
        if (!canRetry || response == null || !response.isCanRetry()) {
            return false;
        }
        if (!response.isOneOf(REPOSITORY_RESULT.REPO_IN_USE, REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS,
                REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE)) {
            return false;
        }
        alerter.l7info(Options.prefixedBy(br), "services.backup.repo.call.retry", response.getResult(), initiator);
        try {
            long until = System.currentTimeMillis() + RETRY_DELAY_MS;
            while (System.currentTimeMillis() < until) {
                if (operation != null && operation.isStopped()) {
                    return false;
                }
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (response.getResult() == REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE) {
            refreshTransporterInfo(br, initiator);
        }
        return true;
    }

    /**
     * The state of the federated repository follows its members; called after a member changed.
     * A failure is only logged.
     */
    protected void updateFederatedRepositoryState(BackupRepository member) {
        try {
            BackupRepository federated = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    BackupRepository br = gr.reattach(member);
                    return br == null || br.getFederatedRepositoryId() == null ? null
                            : (T) gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                }
            });
            if (federated != null) {
                repositoryService.updateFederatedRepositoryState(federated);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
