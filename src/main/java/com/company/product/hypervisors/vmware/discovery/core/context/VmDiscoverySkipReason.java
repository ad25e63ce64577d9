package com.company.product.hypervisors.vmware.discovery.core.context;

/**
 * NONE is a distinct value, but a response built without a reason carries null instead.
 */
public enum VmDiscoverySkipReason {
    NONE, PARENT_HOST_NOT_VISIBLE_IN_TENANT, LOCKED, INCOMPLETE_METADATA
}
