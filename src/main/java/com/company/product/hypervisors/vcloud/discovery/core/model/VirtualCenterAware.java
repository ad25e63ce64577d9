package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * A Cloud Director inventory object backed by a vCenter.
 */
public interface VirtualCenterAware {

    VirtualCenter getVirtualCenter();
}
