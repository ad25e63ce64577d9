/*
 * Names the host, key and proxy transporter for a detection, all three as final constructor
 * arguments. Quick detection is an optional flag that defaults to false.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
public class DetectTransporterOnHostRequest {
    private final String host;
    private final String key;
    private final TransporterHost proxyTransporter;

    /**
     * Only this field gets a chainable setter, so it is the one value that can change after
     * construction.
     */
    @Accessors(chain = true)
    @Setter
    private boolean quickDetection = false;
}
