package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Make a transporter reachable before it is discovered; isNew tells a first discovery, changeIsPending an edit not
 * applied yet.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class PrepareForDiscoveryRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private boolean isNew;
    private boolean changeIsPending;
}
