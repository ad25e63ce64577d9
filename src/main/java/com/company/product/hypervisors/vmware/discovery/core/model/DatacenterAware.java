package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * An inventory object that lives in a vSphere datacenter.
 */
public interface DatacenterAware {

    Datacenter getDatacenter();
}
