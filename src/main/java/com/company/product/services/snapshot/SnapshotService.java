/*
 * Removes a VM snapshot or reverts a VM to one by looking up the SnapshotServiceIntegration for
 * the VM's hypervisor type and delegating to it. Each operation first writes a job log line
 * prefixed with the VM and then calls the integration. A HypervisorDiscoveryServiceException
 * passes through unchanged, and any other Throwable is wrapped in one, so callers handle a single
 * checked type. A hypervisor type with no integration is reported the same way.
 */
package com.company.product.services.snapshot;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Removes and reverts to VM snapshots on any hypervisor, through the snapshot integration of the
 * VM's hypervisor type.
 */
@Service
public class SnapshotService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    public void destroySnapshot(VirtualMachine vm, String snapshotId) throws HypervisorDiscoveryServiceException {
        try {
            // The log line is written before the lookup, so the attempt is recorded even when the
            // hypervisor type has no integration.
            alerter.l7info(Options.prefixedBy(vm), "services.snapshot.destroy", snapshotId);
            integration(vm).destroySnapshot(vm, snapshotId);
        } catch (HypervisorDiscoveryServiceException e) {
            // This is rethrown as is, so the "no snapshot support" failure from integration() is
            // not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void revertToSnapshot(VirtualMachine vm, String snapshotId) throws HypervisorDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(vm), "services.snapshot.revert", snapshotId);
            integration(vm).revertToSnapshot(vm, snapshotId);
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private SnapshotServiceIntegration integration(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // The lookup is keyed by vm.getHvType(). A type with no registered integration yields
        // null, which the check below turns into an exception.
        SnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(SnapshotServiceIntegration.class)
                .get(vm.getHvType());
        if (integration == null) {
            throw new HypervisorDiscoveryServiceException("no snapshot support for " + vm.getHvType());
        }
        return integration;
    }
}
