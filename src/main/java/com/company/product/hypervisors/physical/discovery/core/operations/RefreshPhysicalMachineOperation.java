/*
 * Refreshes a physical machine by running discovery on it and then recording a condition and an
 * update time on it. run passes the machine through reattach, hands it to the service's discover
 * call, and picks NORMAL when discovery returns, otherwise INACCESSIBLE or INACCESSIBLE_VIA_PROXY
 * depending on the root cause of the failure. markAs then writes the chosen condition and the
 * current datetime inside a write block. Any other failure is surfaced as a
 * PhysicalDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshPhysicalMachineOperation extends AbstractDiscoveryOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    /**
     * Substring searched for in the root cause message to decide whether a discovery failure
     * happened through a proxy.
     */
    private final String VIA_PROXY = "via proxy";

    public void run(RefreshPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {

        try {
            PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
            // Stays NORMAL only when discover returns without throwing; the catch below overwrites
            // it.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

            // The inner catch takes any Throwable, so a failed discovery does not abort the
            // refresh: the machine is still marked, only with a failure condition.
            try {
                DiscoverPhysicalMachineRequest discoveryRequest = new DiscoverPhysicalMachineRequest(pm);
                physicalMachineService.discover(discoveryRequest);
            } catch (Throwable t) {
                /*
                a failure reached via a proxy gets its own condition
                instead of plain inaccessible.
                 */
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                Throwable rootCause = Utils.getRootCause(t);

                // The null check comes first so that contains cannot throw inside the catch.
                // Example: a root cause message "connect failed via proxy" gives
                // INACCESSIBLE_VIA_PROXY unless the timeout case below applies.
                if (rootCause.getMessage() != null && rootCause.getMessage().contains(VIA_PROXY)) {
                    /*
                    a proxy transporter that cannot handle the response
                    leaves the machine plainly inaccessible.
                     */
                    boolean cannotHandleProxy = false;
                    // Only a TimeoutException has its detail message checked here; any other root
                    // cause whose message contains "via proxy" goes straight to
                    // INACCESSIBLE_VIA_PROXY.
                    if (rootCause instanceof TimeoutException) {
                        String causedDetailMessage = ((TimeoutException) rootCause).getCausedDetailMessage();
                        if (causedDetailMessage.contains("Unable to handle response from Proxy Transporter...")) {
                            cannotHandleProxy = true;
                        }
                    }
                    if (!cannotHandleProxy) {
                        condition = Hierarchical.CONDITION.INACCESSIBLE_VIA_PROXY;
                    }
                }
            }
            // Runs after either branch, so the condition and the update time are written whether
            // discovery succeeded or not.
            markAs(pm, condition);
        } catch (PhysicalDiscoveryServiceException t) {
            // Rethrown as is, so it is not wrapped a second time by the generic catch below.
            throw t;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * The machine is reattached again inside the lambda passed to write, and the setters act on
     * that instance. Any exception from here reaches run's generic catch and is wrapped in
     * PhysicalDiscoveryServiceException.
     */
    private void markAs(PhysicalMachine physicalMachine, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            PhysicalMachine pmLocal = gr.reattach(physicalMachine);
            pmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
