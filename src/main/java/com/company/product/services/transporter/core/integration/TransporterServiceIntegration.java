package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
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

import java.util.List;

/**
 * What differs per kind of transporter (generic, deployed on a hypervisor or cloud, agent): deployment, upgrade,
 * power, removal and the steps around a discovery. The integration serving a transporter is the one named after its
 * type; the generic integration serves the others.
 */
public interface TransporterServiceIntegration {

    DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException;

    /**
     * Transporters of this kind that may need an upgrade.
     */
    List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException;

    boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

    boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

    UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException;

    /**
     * Makes the transporter reachable for a discovery (e.g. powers its VM on); the response says what to undo.
     */
    PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException;

    void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException;

    /**
     * Undoes what prepareForDiscovery did when the discovery failed.
     */
    void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException;

    void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event);

    List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException;

    void powerOn(TransporterHost th) throws TransporterServiceIntegrationException;

    void powerOff(TransporterHost th) throws TransporterServiceIntegrationException;

    /**
     * Null when this kind adds nothing to the removal check.
     */
    OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException;

    /**
     * Destroys what the server deployed for the transporter (e.g. its VM), later.
     */
    void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException;

    void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException;

    DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

    DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

    DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException;

    /**
     * True when what the transporter ran on is gone.
     */
    boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException;
}
