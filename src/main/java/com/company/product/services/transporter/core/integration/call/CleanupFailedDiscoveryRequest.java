package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Undo what the preparation of a failed discovery did; the response of that preparation says what it was.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class CleanupFailedDiscoveryRequest {

    private TransporterHost transporterHost;
    private PrepareForDiscoveryResponse response;
}
