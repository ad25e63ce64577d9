/*
 * Rejects a transporter by the id of the given host. The stored row is reloaded, marked REJECTED
 * and saved. Then any live client found by the host's runtime uuid is closed, and the pending
 * transporters are checked again.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Turns away a transporter that dialled in: it is marked rejected (so later connections are refused) and its
 * connection is closed.
 */
@Component
public class RejectActiveDirectConnectOperation {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterHostService transporterHostService;

    public void run(TransporterHost transporterHost) throws Exception {
        TransporterHost th = gr.get(TransporterHost.class, transporterHost.getId());
        // A host removed since the caller loaded it is skipped without error.
        if (th == null) {
            return;
        }
        th.setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.REJECTED);
        // Saved before the client is closed, so if the transporter dials again the incoming
        // handler already sees REJECTED and refuses it.
        gr.save(th);
        // Without runtime info there is no uuid by which to find a live client.
        if (th.getRuntimeInfo() != null) {
            ActiveProxyClient client = ActiveProxyServerSocket.getClient(th.getRuntimeInfo().getUuid());
            if (client != null) {
                client.close();
            }
        }
        alerter.l7info("service.active.dc.transporter.rejected", th.getName(), th.getHost());
        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
    }
}
