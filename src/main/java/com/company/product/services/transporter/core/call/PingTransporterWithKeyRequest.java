/*
 * Pairs a transporter host with a certificate, both fixed at construction, while the proxy host
 * can still be set afterward.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The generated constructor takes only the two final fields, host first, then certificate.
 */
@Setter @Accessors(chain = true) @Getter @RequiredArgsConstructor
public class PingTransporterWithKeyRequest {
    private final TransporterHost transporterHost;
    private final X509Certificate certificate;
    private TransporterHost proxyTransporterHost;
}
