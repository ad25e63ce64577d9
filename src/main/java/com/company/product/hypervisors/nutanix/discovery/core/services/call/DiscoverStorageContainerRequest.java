package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One storage container as Prism reports it, to record within a refresh.
 */
@Getter
@AllArgsConstructor
public class DiscoverStorageContainerRequest {
    private final GetDtoApplianceConfigurationContainerDTO storageContainer;
    private final RefreshContext refreshContext;
}
