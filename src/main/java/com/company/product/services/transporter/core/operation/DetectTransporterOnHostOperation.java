/*
 * Checks whether a transporter answers on a given host by probing a temporary TransporterHost
 * built from the request. For a remote host the port and data port range are fixed numbers; when
 * the host matches one of this machine's addresses they are read from user settings instead. The
 * probe goes through the discovery service, optionally via a proxy transporter and with shortened
 * timings for quick detection. An available answer with a non-empty uuid becomes a present-on-host
 * response that also carries the stored host looked up by that uuid; anything else gives a
 * not-present response.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DetectTransporterOnHostOperation {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    public DetectTransporterOnHostResponse run(DetectTransporterOnHostRequest request) throws TransporterServiceException {
        try {
            /**
             * Create default settings and ports for transporter host
             */
            NetUtils.GetLocalIpResponse localIpResponse = NetUtils.getLocalIp();
            // The host counts as local only by exact string match against the available-IP list or
            // the primary local IP, so a local hostname that is not in those values is treated as
            // remote.
            boolean isLocalHost = localIpResponse.getAvailableIps().contains(request.getHost()) ||
                    request.getHost().equals(localIpResponse.getIp());

            // Remote hosts keep these fixed values; the local branch passes the same numbers as
            // the second argument of each settings read.
            Integer port = 9446;
            Integer rangeStart = 9448;
            Integer rangeEnd = 10000;

            if (isLocalHost) {
                port = userdataSettingsService.getIntegerValue("transporter.port1", 9446);
                rangeStart = userdataSettingsService.getIntegerValue("transporter.range1Start", 9448);
                rangeEnd = userdataSettingsService.getIntegerValue("transporter.range1End", 10000);
            }

            // Built only in memory for the probe and not saved here; name and host are both the
            // requested host, and the runtime info carries the request's key.
            TransporterHost dummyTransporter = new TransporterHost()
                    .setName(request.getHost())
                    .setHost(request.getHost())
                    .setPort(port)

                    .setDataPortRangeStart(rangeStart)
                    .setDataPortRangeEnd(rangeEnd)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(new RuntimeInfo().setKey(request.getKey()));


            /**
             * Probe dummy transporter for initialization response
             */
            ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder = ProbeTransporterRequest.builder();
            // Without quick detection no timing fields are set on the builder, so timing is left
            // to the builder's and discovery service's own defaults.
            if(request.isQuickDetection()){
                requestBuilder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                        .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                        .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                        .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION);
            }


            // The builder itself, not a built request, is handed to the discovery service.
            ProbeTransporterResponse probeResponse = transporterDiscoveryService.probeTransporter(dummyTransporter, request.getProxyTransporter(),
                    requestBuilder);

            DetectTransporterOnHostResponse response;
            // The checks short-circuit in order, so a null response, an unavailable transporter,
            // or a null or empty uuid all fall to the not-present branch.
            if (probeResponse != null && probeResponse.isAvailable() &&
                    (probeResponse.getUuid() != null) && !probeResponse.getUuid().isEmpty()) {
                // Present-on-host is set to true from the probe alone; whatever getByUuid returns
                // for this uuid is stored as the transporterHost field.
                TransporterHost transporterHost = transporterHostService.getByUuid(probeResponse.getUuid());

                response = new DetectTransporterOnHostResponse()
                        .setPresentOnHost(true)
                        .setTransporterHost(transporterHost)
                        .setUuid(probeResponse.getUuid())
                        .setBiosSerialNumber(probeResponse.getBiosSerialNumber())
                        .setVersion(probeResponse.getVersion())
                        .setFingerprint(probeResponse.getFingerprint())
                        .setCapabilityInfo(probeResponse.getCapabilityInfo());
            } else {
                response = new DetectTransporterOnHostResponse().setPresentOnHost(false);
            }
            return response;
        } catch (Throwable t) {
            // Every failure, from the IP lookup, settings reads or the probe, leaves this method
            // only as TransporterServiceException with the cause attached.
            throw new TransporterServiceException(t);
        }
    }

}
