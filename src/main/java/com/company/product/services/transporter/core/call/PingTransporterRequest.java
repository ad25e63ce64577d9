/*
 * Holds the options for pinging a transporter host, optionally through a proxy host, on top of the
 * base async request.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter @Accessors(chain = true) @Getter @NoArgsConstructor
public class PingTransporterRequest extends AsyncSupportedRequest {
    private TransporterHost transporterHost;
    /**
     * All three flags start false, so a bare request does not use the key, check state or accept
     * any certificate.
     */
    private boolean useKeyForTransporter = false;
    private boolean checkState = false;
    private boolean allowAnyCertificate = false;
    private TransporterHost proxyTransporterHost;
    /**
     * One try and a 60000 ms (60 second) timeout apply unless a caller overrides them.
     */
    private int retries = 1;
    private int timeoutInMilliseconds = 60000;
}
