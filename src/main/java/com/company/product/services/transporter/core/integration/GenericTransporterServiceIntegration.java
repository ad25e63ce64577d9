/*
 * Implements the transporter integration for generic transporters. Most members give fixed
 * answers: deploy, power and destroy throw FeatureNotSupportedException, candidate lists are
 * empty, and the discovery hooks do nothing. Upgrade carries the real logic. It reattaches the
 * host, resolves a proxy, and picks the Linux or Windows deployment service from the host's
 * reported OS. When a successful upgrade returns a new key, it stores that key through
 * TransporterHostService. Whatever fails during upgrade reaches the caller wrapped in
 * TransporterServiceIntegrationException.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenericTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    /**
     * The two deployment services are chosen per host OS in upgrade, and transporterHostService is
     * used only to persist a changed key.
     */
    @Autowired
    private GenericLinuxTransporterDeploymentService genericLinuxTransporterDeploymentService;

    @Autowired
    private GenericWindowsTransporterDeploymentService genericWindowsTransporterDeploymentService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Deploy is not offered for generic transporters: every call throws
        // FeatureNotSupportedException and no response is ever built.
        throw new FeatureNotSupportedException("Generic transporter cannot be deployed");
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        // An empty list means this integration never nominates generic transporters as outdated
        // upgrade candidates.
        return Collections.emptyList();
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Discovery of a generic transporter needs no checks here, so it is always allowed.
        return true;
    }

    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Upgrade is allowed only when the version service says this host supports upgrading
        // through the API; no other field of the request is consulted.
        return TransporterVersionService.supportsUpgradeViaApi(request.getTransporterHost());
    }

    @Override
    public UpgradeTransporterResponse upgrade(final UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            // Works on the reattached host rather than the request's instance; th is final so the
            // lambda below can capture it.
            final TransporterHost th = gr.reattach(request.getTransporterHost());
            final ProgressListener pl = request.getProgressListener();
            // One-element holder: a lambda cannot assign a captured local, so it writes its result
            // into response[0] for the return below.
            final UpgradeTransporterResponse[] response = {null};

            // The body runs inside runRepoAwareOperation with the UPGRADE_TRANSPORTER lock reason.
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
                    // Proxy resolution order: the request's explicit proxy first, then the proxy
                    // recorded in the host's deployment info, then the host itself when it is
                    // passive direct-connect; otherwise the proxy stays null.
                    if (proxyTransporterHost == null) {
                        proxyTransporterHost = th.getProxyTransporterFromDeploymentInfo(gr);
                    }
                    if (proxyTransporterHost == null && th.isPassiveDirectConnect()) {
                        proxyTransporterHost = th;
                    }
                    // A fresh request carries the reattached host instead of the caller's
                    // instance, together with the resolved proxy and the original progress
                    // listener.
                    UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                            .setTransporterHost(th)
                            .setProgressListener(pl)
                            .setProxyTransporterHost(proxyTransporterHost);
                    UpgradeTransporterResponse upgradeResponse = null;
                    // The OS string is upper-cased, so for example "Linux" and "linux" both select
                    // the Linux service; any OS other than Linux or Windows throws
                    // FeatureNotSupportedException.
                    switch (th.getRuntimeInfo().getOs().toUpperCase()) {
                        case "LINUX":
                            upgradeResponse = genericLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                            break;
                        case "WINDOWS":
                            upgradeResponse = genericWindowsTransporterDeploymentService.upgrade(upgradeRequest);
                            break;
                        default:
                            throw new FeatureNotSupportedException();
                    }
                    response[0] = upgradeResponse;
                    // The key is considered only after a SUCCEEDED result, so a SKIPPED upgrade
                    // leaves the stored key untouched.
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        String key = response[0].getKeyAsString();
                        // Writes the key only when one came back and it differs from the host's
                        // current key, so an unchanged key causes no update.
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (GenericTransporterDeploymentServiceException e) {
                    // In TRY_UPGRADE_OUTDATED mode a deployment failure is only logged. Because
                    // response[0] is assigned after the upgrade call, it then stays null and the
                    // method returns null. Other modes rethrow the failure.
                    if (request.getUpgradeMode() == DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        alerter.error(e);
                    } else {
                        throw e;
                    }
                }
            });
            return response[0];
        } catch (Throwable t) {
            // Whatever Throwable reaches this point, including a FeatureNotSupportedException
            // thrown here directly, is wrapped so callers see a single exception type.
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // generic transporter is already prepared for discovery to start
        return new PrepareForDiscoveryResponse();
    }

    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        // nothing to do
    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // generic (and even not deployed by service) transporters cannot be cleaned in general, it is not the duty of this service
    }

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        // do nothing
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // generic (and even not deployed by service) transporters cannot be powered on in general, it is not the duty of this service
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Generic transporter cannot be powered on");
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Generic transporter cannot be powered off");
    }

    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        // generic (and even not deployed by service) transporters cannot be destroyed in general, it is not the duty of this service
        return null;
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Generic transporter cannot be destroyed");
    }

    /**
     * No-op: the host's info is not refreshed by this integration.
     */
    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Combined detect-or-inject is refused with an exception, whereas injectKey below returns
        // null instead of throwing.
        throw new FeatureNotSupportedException();
    }


    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
       // Returns null rather than throwing, so callers receive no key response object.
       return null;
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException {
        // Generic transporters are never reported as terminated.
        return false;
    }
}
