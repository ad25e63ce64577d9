package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Powers the VM of a deployed transporter on and off. A transporter the server powered off to save resources is
 * powered on again before it is used; transporters the server did not deploy are left alone.
 */
@Component
public class ManageTransporterPowerOperation extends AbstractTransporterOperation {

    /**
     * Powers the transporter's VM on when the server powered it off.
     */
    public void powerOn(TransporterHost transporterHost) throws TransporterServiceException {
        try {
            TransporterHost th = gr.reattach(transporterHost);
            StateInfo stateInfo = th.getStateInfo();
            if (!th.isFromDeployment() || stateInfo == null || !Boolean.TRUE.equals(stateInfo.getWasAutoPoweredOff())) {
                return;
            }
            TransporterServiceIntegration integration = getIntegration(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.power.on", th.getName());
            integration.powerOn(th);
            gr.write(() -> {
                TransporterHost stored = gr.get(TransporterHost.class, th.getId());
                stored.getStateInfo().setWasAutoPoweredOff(false);
                gr.save(stored);
            });
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Powers the transporter's VM off and remembers that the server did it.
     */
    public void powerOff(TransporterHost transporterHost) throws TransporterServiceException {
        try {
            TransporterHost th = gr.reattach(transporterHost);
            if (!th.isFromDeployment()) {
                return;
            }
            alerter.l7info(Options.prefixedBy(th), "services.transporter.power.off", th.getName());
            getIntegration(th).powerOff(th);
            gr.write(() -> {
                TransporterHost stored = gr.get(TransporterHost.class, th.getId());
                stored.getStateInfo().setWasAutoPoweredOff(true);
                gr.save(stored);
            });
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
