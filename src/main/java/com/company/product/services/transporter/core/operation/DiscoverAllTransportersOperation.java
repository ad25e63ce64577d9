/*
 * Runs discovery over stored transporter hosts: all hosts sorted by name, or only those in
 * intermediate statuses, as the request chooses. The hosts are split by their proxy flag, proxy
 * hosts are processed first and then the rest, and each host is passed to
 * DiscoverTransporterOperation with a per-host request built from the batch request's options.
 * Hosts with changes are skipped unless the pending change is an AWS instance type change. A
 * failure for one host is logged and the loop moves on to the next.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiscoverAllTransportersOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;

    @Autowired
    protected TransporterHostService transporterHostService;


    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    public void run(DiscoverAllTransporterRequest request) throws TransporterServiceException {
        doDiscoverAll(request);
    }

    private void doDiscoverAll(DiscoverAllTransporterRequest request) throws TransporterServiceException{
        try {
            // Failures while loading or splitting the hosts are wrapped in
            // TransporterServiceException and abort the whole batch; per-host failures are handled
            // inside discoverTransporter instead.
            Collection<TransporterHost> instances = request.isDiscoverOnlyInIntermediateStatuses() ?
                    transporterHostService.getInIntermediateStatuses() :
                    gr.getAllSortedByName(TransporterHost.class);
            // Proxy transporters are discovered before non-proxy ones
            Collection<TransporterHost> proxyTransporters = instances.stream().filter(t -> t.getIsProxyTransporter().equals(true)).collect(Collectors.toList());
            // Both filters keep the loaded order, so with the name-sorted source each list stays
            // sorted by name.
            Collection<TransporterHost> nonProxyTransporters = instances.stream().filter(t -> t.getIsProxyTransporter().equals(false)).collect(Collectors.toList());

            // The two passes run one after the other on this thread, and every per-host request
            // sets async to false, so each proxy host's discovery finishes before any non-proxy
            // host starts.
            discoverTransporter(request, proxyTransporters);
            discoverTransporter(request, nonProxyTransporters);
        } catch (Throwable t){
            throw new TransporterServiceException(t);
        }
    }

    private void discoverTransporter(DiscoverAllTransporterRequest request, Collection<TransporterHost> transporterHosts) {
        for (TransporterHost th : transporterHosts) {
            // The reattached instance replaces the loaded one, so the checks and the request below
            // use current state, including changes made while earlier hosts in the loop were
            // discovered.
            th = gr.reattach(th); // reloading actual version

            // Transporters with pending changes are skipped, unless the pending change
            // is a changed AWS instance type
            boolean isAwsInstanceTypeChange = th.getAwsDeploymentInfo() != null &&
                    th.getAwsDeploymentInfo().isInstanceTypeChanged() &&
                    th.getStateInfo().getChangeStatus().changeIsPending();

            // Example: a host with changes but no AWS deployment info is skipped; a host whose AWS
            // instance type changed and whose change is pending is discovered even though
            // hasChanges is true; a host with no changes is always discovered.
            boolean pending = th.getStateInfo().getChangeStatus().hasChanges();
            if (pending && !isAwsInstanceTypeChange) {
                continue;
            }

            // MUST_UPGRADE_OUTDATED is set for every host; the batch request has no say in the
            // upgrade mode.
            DiscoverTransporterRequest discoveryRequest =
                    new DiscoverTransporterRequest()
                            .setTransporterHost(th)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            // Error target, silent mode, skip-on-lock-fail and initiator are copied unchanged from
            // the batch request to each host.
            discoveryRequest
                    .setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail())
                    .setInitiator(request.getInitiator());

            // The key and certificate options are likewise copied from the batch request to each
            // host.
            discoveryRequest.setUseKeyForTransporter(request.isUseKeyForTransporter())
                    .setAcceptAllCertificateForTransporter(request.isAcceptAllCertificateForTransporter())
                    .setInjectKeyIfNotExist(request.isInjectKeyIfNotExist());

            try {
                discoverTransporterOperation.discover(discoveryRequest);
            } catch (Throwable t) {
                // catch exceptions for every TransporterHost so one failure does not stop the others
                alerter.error(t);
            }
        }
    }

}
