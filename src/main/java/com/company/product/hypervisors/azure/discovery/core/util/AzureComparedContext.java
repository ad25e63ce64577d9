package com.company.product.hypervisors.azure.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of comparing a new discovery with the stored one: containers to insert, update and
 * delete.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AzureComparedContext {

    private AzureDiscoveryContext insertContext;
    private AzureDiscoveryContext updateContext;
    private AzureDiscoveryContext deleteContext;
}
