/*
 * Result of probing a host for a transporter. It holds a presence flag and, when filled in, the
 * host record and identity details such as uuid, BIOS serial, version, fingerprint and
 * capabilities.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter
@Getter
@NoArgsConstructor
public class DetectTransporterOnHostResponse {
    /**
     * This is a primitive, so a response that was never filled in reports false.
     */
    private boolean presentOnHost;
    private TransporterHost transporterHost;
    private String uuid;
    private String biosSerialNumber;
    private String version;
    private String fingerprint;
    private CapabilityInfo capabilityInfo;
}
