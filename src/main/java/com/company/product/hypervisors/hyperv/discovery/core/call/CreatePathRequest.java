package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A folder of a Hyper-V host to record as a location for VM files, e.g. "D:\Replicas".
 */
@Getter
@AllArgsConstructor
public class CreatePathRequest {
    private final HypervHost host;
    private final String path;
}
