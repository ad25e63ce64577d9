package com.company.product.services.transporter.core.integration.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the preparation of a discovery changed, so a failed discovery can undo it: whether it powered the
 * transporter's VM on.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class PrepareForDiscoveryResponse {

    private boolean poweredOn;
}
