package com.company.product.api.hypervisors.nutanix.discovery;

import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.api.hypervisors.nutanix.discovery.dto.CreateNutanixDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.GetNutanixDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.NutanixDiscoveryItemDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.UpdateNutanixDiscoveryItemRequestDto;

/**
 * The console's Nutanix clusters: listing, adding, editing and rolling back an edit.
 */
public interface NutanixDiscovery {

    GetNutanixDiscoveryItemStatesResponseDto getDiscoveryItems() throws NutanixDiscoveryException;

    NutanixDiscoveryItemDto getDiscoveryItem(Long id) throws NutanixDiscoveryException;

    void updateLastViewed(Long id) throws NutanixDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(CreateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException;

    void update(UpdateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException;

    void rollback(String vid) throws NutanixDiscoveryException;

    void refreshAll() throws NutanixDiscoveryException;

    /**
     * Deploys a transporter VM on a cluster (with its discovery); returns the transporter's id.
     */
    Long deployTransporter(DeployNutanixTransporterRequest request) throws NutanixDiscoveryException;

    /**
     * Adds an existing VM that runs a transporter (detected there with the key given) and starts its discovery;
     * returns the transporter's id.
     */
    Long addTransporter(AddNutanixTransporterRequest request) throws NutanixDiscoveryException;

    /**
     * Changes a Nutanix transporter, with the SSH login of its VM; one still to be deployed is deployed by its next
     * discovery.
     */
    void updateTransporter(UpdateNutanixTransporterRequest request) throws NutanixDiscoveryException;
}
