package com.company.product.hypervisors.aws.discovery.core.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of comparing a new discovery with the stored one: what to insert (found, not stored),
 * update (stored and found again, refreshed from the new values) and delete (stored, not found).
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsComparedContext {

    private AwsDiscoveryContext insertContext;
    private AwsDiscoveryContext updateContext;
    private AwsDiscoveryContext deleteContext;
}
