/*
 * Adds a generic transporter. After the licence check it builds the record from the request, marks
 * it for creation by its first discovery, saves it, logs it and publishes a TransporterAddedEvent.
 * Edits go through the inherited update, and for this kind there are no deployment settings to
 * copy.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Adding and changing generic transporters: installed by hand on a host and added by its address.
 */
@Component
public class ManageGenericTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * Stores the new transporter; it becomes usable with its first discovery (the change status is CREATE_PENDING).
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        try {
            // Runs before anything is built, so a reached licence limit stops the add with nothing
            // saved.
            assertCanAdd();

            // Only the request's own fields are copied. Monitoring of address changes follows the
            // request's local flag rather than a setting of its own, and the runtime info starts
            // as a new RuntimeInfo.
            TransporterHost th = new TransporterHost()
                    .setType(TransporterHost.TYPE.GENERIC)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setIsProxyTransporter(request.isProxyTransporter())
                    .setTransporterPool(request.getTransporterPool())
                    .setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setRuntimeInfo(new RuntimeInfo())
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Resets the fresh state to no alert, status NONE, state OK and progress 0, on top of
            // the initial creation state set above.
            th.getStateInfo().setAlert(null).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);

            // The saved instance returned here is what the log, the event and the response use.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * A generic transporter has no deployment section.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) {
    }
}
