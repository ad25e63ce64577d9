package com.company.product.services.transporter.discovery.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discover one transporter: connect to it (through the proxy transporter, if set), check its certificate and key,
 * and store what it reports.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverPhysicalTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    /**
     * Connect with the transporter's pre-shared key.
     */
    private boolean useKeyForTransporter;
    /**
     * Accept the transporter's certificate even when it changed.
     */
    private boolean acceptAllCertificateForTransporter;
    private TransporterHost proxyTransporterHost;

    public DiscoverPhysicalTransporterRequest(TransporterHost transporterHost, ProgressListener progressListener,
                                              boolean useKeyForTransporter, boolean acceptAllCertificateForTransporter) {
        this.transporterHost = transporterHost;
        this.progressListener = progressListener;
        this.useKeyForTransporter = useKeyForTransporter;
        this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
    }
}
