// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: a plain in-memory stand-in of the real-time replication daemon of a host
// (I/O filter daemon on port 33088, journal service on port 33089), answering the calls the program makes.
package com.nakivo.nbr.controller.vmware.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Client of the real-time replication daemon of one host.
 */
public class RealtimeReplicationServiceImpl {

    private static final int IO_FILTER_DAEMON_PORT = 33088;

    private final RealtimeReplicationHostInfo hostInfo;
    private final TransporterHostInfo proxyHostInfo;

    public RealtimeReplicationServiceImpl(RealtimeReplicationHostInfo hostInfo, TransporterHostInfo proxyHostInfo, Integer timeoutSeconds) {
        this.hostInfo = hostInfo;
        this.proxyHostInfo = proxyHostInfo;
    }

    /**
     * Sends a request to the daemon and returns its response. The in-memory daemon answers log
     * requests with its log; other requests are not supported.
     */
    @SuppressWarnings("unchecked")
    public <T> T sendRequest(Object request) {
        if (request instanceof GetLogRequest) {
            boolean ioFilter = hostInfo.getPort() == IO_FILTER_DAEMON_PORT;
            String fileName = ioFilter ? "iofilterd.log" : "journal-service.log";
            String log = (ioFilter ? "I/O filter daemon" : "Journal service") + " on " + hostInfo.getHost() + ":" + hostInfo.getPort()
                    + (proxyHostInfo != null ? " via proxy" : "") + " is running\n";
            GetLogResponse response = new GetLogResponse();
            response.setFileName(fileName);
            response.setData(Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)));
            return (T) response;
        }
        throw new UnsupportedOperationException("request not supported by the daemon: " + (request == null ? null : request.getClass().getSimpleName()));
    }
}
