/*
 * Reacts to the end of an active direct connect session. handleDisconnected hands the listener a
 * callback. Each call looks the host up by the client's id, running as system in the client's
 * tenant. An accepted host is marked inaccessible and gets a NoVpn6 alarm whose reason carries its
 * host and port. The disconnect is logged in every case.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.DisconnectedHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * An active direct connect transporter's connection ended: an accepted transporter becomes inaccessible and gets an
 * alarm naming where it was connected from.
 */
@Component
public class DisconnectedActiveDirectConnectOperation {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private TransporterHostService transporterHostService;

    public DisconnectedHandler handleDisconnected() {
        return this::onDisconnected;
    }

    void onDisconnected(ActiveProxyClient client) {
        try {
            // Running as system in the client's tenant makes the uuid lookup and the state change
            // act on that tenant's data.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    TransporterHost th = transporterHostService.getByUuid(client.getClientId());
                    // Pending or rejected hosts and unknown ids keep their state; for them only
                    // the log line below is written.
                    if (th != null && th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED) {
                        th = transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                        alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn6(th,
                                Lang.get("notification.novpn6.reason.active.transporter.disconnected", th.getHost(), th.getPort())));
                    }
                    alerter.l7info("service.active.dc.transporter.disconnected", client.getClientId(), client.getRemoteAddress());
                    return null;
                }
            }.runAsSystem(client.getTenantId());
        } catch (Throwable t) {
            // Any failure, errors included, is logged here and never reaches the caller of the
            // callback.
            alerter.error(t);
        }
    }
}
