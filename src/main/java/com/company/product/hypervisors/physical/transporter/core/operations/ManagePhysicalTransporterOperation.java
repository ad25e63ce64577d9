/*
 * Creates and updates PHYSICAL TransporterHost records. deploy and add follow the same steps:
 * build the host from the request, attach a PhysicalDeploymentInfo only when a physical machine is
 * given, attach an OracleRmanDeploymentInfo only when an RMAN discovery item is given, reset the
 * state, save through gr and log. add also publishes a TransporterAddedEvent; deploy does not.
 * updateDeploymentInfo overrides the base class hook and accepts only
 * UpdatePhysicalTransporterRequest. It may copy the name, host and modification lock from the
 * request, depending on which deployment infos the host already has.
 */
package com.company.product.hypervisors.physical.transporter.core.operations;

import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterServiceException;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Performs deploy / add / update operations for physical transporters
 */
@Component
public class ManagePhysicalTransporterOperation extends AbstractManageTransporterOperation {
    /**
     * Deploying a physical transporter just means adding a new one based on the given request.
     *
     * @param request deploy / add request
     * @return {@link EditTransporterResponse}
     * @throws PhysicalTransporterServiceException
     */
    public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        // Any Throwable in here, including a failed assertCanAdd(), comes out wrapped in
        // PhysicalTransporterServiceException.
        try {
            assertCanAdd();

            TransporterHost th = new TransporterHost();

            th.setType(TransporterHost.TYPE.PHYSICAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost()).setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart()).setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());


            StateInfo si = StateInfo.createAfterInitialDeploymentState();

            OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
            PhysicalDeploymentInfo physicalDeploymentInfo = null;

            // With no physical machine the deployment info stays null, and the host is saved
            // without one.
            if (request.getPhysicalMachine() != null) {
                physicalDeploymentInfo = new PhysicalDeploymentInfo();

                physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
            }

            //if the request carries an rman discovery item, add it to a new rman deployment info
            if (request.getOracleRmanDiscoveryItem() != null) {
                oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();

                oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
            }

            RuntimeInfo ri = new RuntimeInfo();

            // The local flag feeds two setters, so a local transporter always has address
            // monitoring on and a non-local one has it off.
            th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
                    .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    // address changes are monitored only for a local transporter
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            // Runs after every field above has been set, so it works on the complete host.
            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Sets alert to null, status to NONE, state to OK and progress to 0, whichever factory
            // created the StateInfo.
            th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);

            // The instance returned by save is the one kept, so the log line and the response use
            // the saved host and its generated id.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.created",
                    th.getName(), th.toString());

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }

    /**
     * Add a physical transporter
     *
     * @param request {@link AddPhysicalTransporterRequest}
     * @return the new transporter created.
     */
    public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        try {
            assertCanAdd();

            TransporterHost th = new TransporterHost();

            th.setType(TransporterHost.TYPE.PHYSICAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost()).setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart()).setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());


            StateInfo si = StateInfo.createAfterInitialCreationState();

            OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
            PhysicalDeploymentInfo physicalDeploymentInfo = null;

            if (request.getPhysicalMachine() != null) {
                physicalDeploymentInfo = new PhysicalDeploymentInfo();

                physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
            }

            //if the request carries an rman discovery item, add it to a new rman deployment info
            if (request.getOracleRmanDiscoveryItem() != null) {
                oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();

                oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
            }

            RuntimeInfo ri = new RuntimeInfo();

            th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
                    .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    // address changes are monitored only for a local transporter
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);

            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.created",
                    th.getName(), th.toString());

            // Only add() publishes the added event; deploy() logs the creation but sends no event.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }

    /**
     * Handles the physical and RMAN parts of an update. A host that already has a
     * PhysicalDeploymentInfo keeps it even if the request names a different machine. Example: a
     * host with neither info gets a request with both. The first branch copies name and host,
     * because the RMAN info is still null, and creates the physical info. The second branch then
     * skips its copy, because the physical info now exists, and creates a fresh RMAN info that
     * holds the new item.
     */
    @Override
    protected void updateDeploymentInfo(final TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        // cast args
        if (request instanceof UpdatePhysicalTransporterRequest updateRequest) {
            // check if the physical machine is injected
            if (updateRequest.getPhysicalMachine() != null) {
                // The request's name, host and modification lock are copied only when no RMAN info
                // exists yet.
                if (th.getOracleRmanDeploymentInfo() == null) {
                    th.setName(updateRequest.getName()).setHost(updateRequest.getHost()).setPreventModification(updateRequest.getPreventModification());
                }

                // create new deployment info
                if (th.getPhysicalDeploymentInfo() == null) {
                    PhysicalDeploymentInfo physicalDeploymentInfo = new PhysicalDeploymentInfo().setPhysicalMachine(updateRequest.getPhysicalMachine());
                    th.setPhysicalDeploymentInfo(physicalDeploymentInfo);
                }
            }

            // Only this branch wraps its failures in TransporterServiceException; the
            // physical-machine branch above has no try.
            if (updateRequest.getOracleRmanDiscoveryItem() != null) {
                try {
                    //if th has no physical deployment info we take the name and host from the request
                    if (th.getPhysicalDeploymentInfo() == null) {
                        th.setName(updateRequest.getName())
                                .setHost(updateRequest.getHost())
                                .setPreventModification(updateRequest.getPreventModification());
                    }

                    OracleRmanDeploymentInfo deploymentInfo;

                    if (th.getOracleRmanDeploymentInfo() == null) {
                        deploymentInfo = new OracleRmanDeploymentInfo();
                    }
                    else {
                        // Inside a resolver read, the host is reattached and its discovery items
                        // are initialized. This way the existing collection is loaded before
                        // addDiscoveryItem appends to it outside that read.
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {

                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);

                                gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());

                                // Unchecked cast to the caller's T, which is
                                // OracleRmanDeploymentInfo at the call site.
                                return (T) localTh.getOracleRmanDeploymentInfo();
                            }
                        });
                    }

                    // The new item is added to the existing items rather than replacing them.
                    deploymentInfo.addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());

                    th.setOracleRmanDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    throw new TransporterServiceException(t);
                }
            }
        } else {
            // Any other request type is rejected with a localized message, and the host is left
            // unchanged.
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }
}
