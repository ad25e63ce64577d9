package com.company.product.api.hypervisors.aws.discovery;

import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.hypervisors.aws.discovery.dto.CreateAwsDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.aws.discovery.dto.GetAwsDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.aws.discovery.dto.UpdateAwsDiscoveryItemRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.io.File;
import java.util.List;

/**
 * AWS accounts of the console: add, edit, roll back, list and refresh them.
 */
public interface AwsDiscovery {

    GetAwsDiscoveryItemStatesResponseDto getDiscoveryItems() throws AwsDiscoveryException;

    AwsDiscoveryItemDto getDiscoveryItem(Long id) throws AwsDiscoveryException;

    void updateLastViewed(Long id) throws AwsDiscoveryException;

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    void update(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    /**
     * The regions an edit would drop that something still uses.
     */
    List<OperationCheckResponseDto> canEdit(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException;

    void rollback(String vid) throws AwsDiscoveryException;

    void refreshAll() throws AwsDiscoveryException;

    /**
     * Adds an EC2 instance that runs a transporter (detected there with the key given) and starts its discovery;
     * returns the transporter's id.
     */
    Long addTransporter(AddAwsTransporterRequest request) throws AwsDiscoveryException;

    void updateTransporter(UpdateAwsTransporterRequest request) throws AwsDiscoveryException;

    /**
     * Deploys a transporter to a new EC2 instance (with its discovery); returns the transporter's id.
     */
    Long deployTransporter(DeployAwsTransporterRequest request) throws AwsDiscoveryException;

    /**
     * Imports the transporter installed with this server, when the server runs on an EC2 instance of an account.
     */
    void importOnboardTransporter() throws AwsDiscoveryException;

    /**
     * The info package of a transporter deployed to EC2 (the key of its instance's key pair, its metadata and a readme).
     */
    File downloadTransporterInfoPackage(Long id) throws AwsDiscoveryException;
}
