/*
 * Result of editing a transporter: the host record plus an optional connection error, which reuses
 * the ping response's error type. Setters are chainable.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter
@Getter
public class EditTransporterResponse {
    private TransporterHost transporterHost;
    private PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error;

    /**
     * Leaves error null. Use the two-argument constructor or setError to attach a connection
     * error.
     */
    public EditTransporterResponse(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
    }

    public EditTransporterResponse(TransporterHost transporterHost, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error) {
        this.transporterHost = transporterHost;
        this.error = error;
    }
}
