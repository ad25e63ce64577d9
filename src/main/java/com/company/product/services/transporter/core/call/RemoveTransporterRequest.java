/*
 * Describes removing a transporter instance, with flags for destroying it.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter @Accessors(chain = true) @Getter @NoArgsConstructor
public class RemoveTransporterRequest extends AsyncSupportedRequest {
    private TransporterHost instance;
    /**
     * destroy starts false and destroyDeployIsPending starts true, so a bare request does not
     * destroy yet still has the pending flag set.
     */
    private boolean destroy = false;
    private boolean destroyDeployIsPending = true;
}
