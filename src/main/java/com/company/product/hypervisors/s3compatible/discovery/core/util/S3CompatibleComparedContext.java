/*
 * Holds three discovery contexts, one each for insert, update and delete, with Lombok getters and
 * setters that return the instance for chaining.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The type S3 compatible compared context.
 */
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleComparedContext {

    private S3CompatibleDiscoveryContext insertContext;
    private S3CompatibleDiscoveryContext updateContext;
    private S3CompatibleDiscoveryContext deleteContext;

}
