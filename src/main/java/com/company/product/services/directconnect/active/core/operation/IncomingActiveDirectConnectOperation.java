/*
 * Decides what happens when a transporter dials in, keyed by the client id it connects with. It
 * runs as system in the client's tenant. An unknown id gets a new PENDING host, a REJECTED host is
 * refused, and any other known host has its new address recorded. The boolean result tells the
 * listener whether to keep the connection.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.IncomingConnectionHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A transporter dialled in to the direct connect listener. A transporter seen for the first time is added to its
 * tenant as an active direct connect transporter waiting for acceptance (the console shows an alarm); a rejected
 * one is turned away; an accepted one is connected again.
 */
@Component
public class IncomingActiveDirectConnectOperation {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterHostService transporterHostService;

    public IncomingConnectionHandler handleIncomingConnection() {
        // The listener receives onIncoming as its handler.
        return this::onIncoming;
    }

    /**
     * @return false to close the connection
     */
    boolean onIncoming(ActiveProxyClient client) {
        try {
            // The closure's generic result carries the boolean boxed, and it is unboxed on return.
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) Boolean.valueOf(register(client));
                }
            }.runAsSystem(client.getTenantId());
        } catch (Throwable t) {
            // Any failure, including one inside register, closes the connection by returning
            // false.
            alerter.error(t);
            return false;
        }
    }

    private boolean register(ActiveProxyClient client) throws Exception {
        TransporterHost th = transporterHostService.getByUuid(client.getClientId());
        // First contact: the new host takes the remote address as both name and host and the
        // client id as its runtime uuid. It starts INACCESSIBLE and PENDING, so the accept
        // operation can later find its client by that uuid.
        if (th == null) {
            RuntimeInfo runtimeInfo = new RuntimeInfo().setUuid(client.getClientId()).setDirectConnectSupport(true);
            th = new TransporterHost()
                    .setName(client.getRemoteAddress())
                    .setType(TransporterHost.TYPE.GENERIC)
                    .setHost(client.getRemoteAddress())
                    .setDirectConnectType(TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE)
                    .setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.PENDING)
                    .setIsProxyTransporter(false)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(runtimeInfo)
                    .setStateInfo(StateInfo.createAfterInitialCreationState().setState(Stateful.STATE.INACCESSIBLE))
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            th = gr.save(th);
            alerter.l7info("service.active.dc.transporter.pending", client.getClientId(), client.getRemoteAddress());
            // Run again so the pending check includes the newly added host.
            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
            return true;
        }
        // Returning false closes the connection, so a rejected transporter is turned away each
        // time it dials in.
        if (th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.REJECTED) {
            alerter.l7info("service.active.dc.transporter.rejected", client.getClientId(), client.getRemoteAddress());
            return false;
        }
        // Any other known host, PENDING included, keeps the connection; only its internal IP and
        // update time change, and its status stays as it was.
        th.setInternalIp(client.getRemoteAddress()).setUpdated(DatetimeUtils.getCurrentDatetime());
        gr.save(th);
        alerter.l7info("service.active.dc.transporter.connected", th.getName(), client.getRemoteAddress());
        return true;
    }
}
