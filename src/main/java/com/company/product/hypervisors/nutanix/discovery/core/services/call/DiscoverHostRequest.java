package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One host as Prism reports it, to record within a refresh.
 */
@Getter
@AllArgsConstructor
public class DiscoverHostRequest {
    private final GetDtoApplianceConfigurationNodeDTO host;
    private final RefreshContext refreshContext;
}
