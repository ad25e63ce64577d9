package com.company.product.services.transporter.discovery.call;

import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How the discovery of a transporter ended, the certificate it presented and, for a duplicate, the transporter
 * already stored with the same identity.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoverPhysicalTransporterResponse {

    private TransporterDiscoveryService.DISCOVER_RESULT result;
    private X509Certificate certificate;
    private TransporterHost existingTransporter;

    public DiscoverPhysicalTransporterResponse(TransporterDiscoveryService.DISCOVER_RESULT result) {
        this.result = result;
    }
}
