package com.company.product.hypervisors.wasabi.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of comparing a new discovery with the stored one: what to insert, update and delete.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiComparedContext {

    private WasabiDiscoveryContext insertContext;
    private WasabiDiscoveryContext updateContext;
    private WasabiDiscoveryContext deleteContext;
}
