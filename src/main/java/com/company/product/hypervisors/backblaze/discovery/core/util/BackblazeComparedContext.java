/*
 * Holds the three bucket sets produced by comparing two discoveries: buckets to insert, update and
 * delete.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackblazeComparedContext {

    private BackblazeDiscoveryContext insertContext;
    private BackblazeDiscoveryContext updateContext;
    private BackblazeDiscoveryContext deleteContext;

}
