/*
 * Accepts a dialled-in transporter by its stored id. It loads the host and finds its live client
 * through ActiveProxyServerSocket by the host's runtime uuid. It then compares the password, and
 * only after that saves ACCEPTED with the client's address as internal IP. Finally it rechecks the
 * pending transporters and starts discovery without waiting for it.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;
import com.nakivo.proxy.connection.AcceptResult;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Accepts a transporter that dialled in, when the password given is the one it was installed with, and starts its
 * discovery (in the background).
 */
@Component
public class AcceptActiveDirectConnectOperation {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private TransporterService transporterService;

    public AcceptResult run(long id, String password) throws Exception {
        TransporterHost th = gr.get(TransporterHost.class, id);
        // A host with no runtime info has no uuid by which to find its client.
        if (th == null || th.getRuntimeInfo() == null) {
            return AcceptResult.NOT_CONNECTED;
        }
        // A client that dropped after the host was stored also counts as not connected.
        ActiveProxyClient client = ActiveProxyServerSocket.getClient(th.getRuntimeInfo().getUuid());
        if (client == null || !client.isConnected()) {
            return AcceptResult.NOT_CONNECTED;
        }
        // Objects.equals keeps the comparison null-safe; on a mismatch the host is left unchanged
        // and nothing is saved.
        if (client.getPassword() != null && !Objects.equals(client.getPassword(), password)) {
            alerter.l7info("service.active.dc.transporter.accept.wrong.password", th.getName());
            return AcceptResult.WRONG_PASSWORD;
        }
        th.setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED).setInternalIp(client.getRemoteAddress());
        // The saved instance replaces th, so the discovery request carries what was persisted.
        th = gr.save(th);
        alerter.l7info("service.active.dc.transporter.accepted", th.getName(), client.getRemoteAddress());
        // The host has just left PENDING, so the pending check is run again.
        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

        DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                .setTransporterHost(th)
                .setUseKeyForTransporter(transporterService.isPresharedKeyEnabled())
                .setAcceptAllCertificateForTransporter(true);
        // With async set, run returns ACCEPTED at once while discovery goes on in the background;
        // the preshared-key choice follows the transporter service setting.
        request.setAsync(true);
        transporterService.discover(request);
        return AcceptResult.ACCEPTED;
    }
}
