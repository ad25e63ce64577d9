/*
 * Implements the transporter integration contract for Nutanix. Deploy, discovery preparation,
 * power changes, key injection, destroy and the termination check are delegated to
 * NutanixTransporterDeploymentService, and any Throwable is wrapped in a
 * TransporterServiceIntegrationException. prepareForDiscovery and cleanupFailedDiscovery work as a
 * pair: the first records in its response whether it powered the VM on, and the second powers the
 * VM off only in that case. Upgrade and key detection throw FeatureNotSupportedException.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Integration for transporters deployed as VMs on a Nutanix cluster: deploys the VM and installs the transporter in it,
 * powers it on for a discovery (and off again when the discovery fails), injects the key over SSH and deletes the VM on
 * destroy.
 */
@Component
public class NutanixTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    @Autowired
    private NutanixTransporterDeploymentService nutanixTransporterDeploymentService;

    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            return nutanixTransporterDeploymentService.deploy(transporterHost, progressListener, proxyTransporterHost);
        } catch (Throwable t) {
            // Catching Throwable folds every failure, errors included, into the one integration
            // exception type.
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        // Returns an empty list, so Nutanix transporters are never offered for upgrade, matching
        // canStartUpgrade and upgrade.
        return Collections.emptyList();
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }

    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Always false, so callers that check first never reach upgrade, which throws.
        return false;
    }

    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Nutanix transporter cannot be upgraded");
    }

    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        try {
            // The service's result becomes the poweredOn flag, the only part of this response that
            // cleanupFailedDiscovery reads later.
            return new PrepareForDiscoveryResponse().setPoweredOn(nutanixTransporterDeploymentService.prepareForDiscovery(request.getTransporterHost()));
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Nothing is reset after a successful discovery, so a VM powered on for it stays on.
     */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        // nothing to do
    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // Checks for null first because a failed preparation may have left no response. Trace: if
        // preparation stored true, a failed discovery powers the VM off again; if it stored false,
        // or there is no response, the power state is left as found.
        if (request.getResponse() != null && request.getResponse().isPoweredOn()) {
            // Goes through this class's own powerOff, so a failure to power off propagates out of
            // the cleanup as a wrapped exception.
            powerOff(request.getTransporterHost());
        }
    }

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        // do nothing
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // Returns an empty list even though this integration can power VMs on, so no Nutanix
        // transporter is reported as powered on here.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Both power directions go through one service method that takes the target state as
            // an argument.
            nutanixTransporterDeploymentService.changePowerState(th, VmSummaryProvider.POWER_STATE.ON);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            nutanixTransporterDeploymentService.changePowerState(th, VmSummaryProvider.POWER_STATE.OFF);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        // Per the interface, returning null means Nutanix adds no condition to the removal check.
        return null;
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Failures from deleting the VM reach the caller at once, wrapped, and are not retried
            // here.
            nutanixTransporterDeploymentService.destroy(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * The body is empty, so no transporter info is refreshed for Nutanix.
     */
    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Unsupported here, which leaves injectKey as this integration's only key operation.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // The response tells whether the key was injected or already present and holds the
            // key, which its toString keeps out of logs.
            return nutanixTransporterDeploymentService.injectKey(th, proxyTransporterHost);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Returns true once the service reports the VM gone. Lookup errors are wrapped, not
            // read as false.
            return nutanixTransporterDeploymentService.isTerminated(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }
}
