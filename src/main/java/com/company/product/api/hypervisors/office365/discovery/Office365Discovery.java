package com.company.product.api.hypervisors.office365.discovery;

import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;

/**
 * Microsoft 365 accounts of the console: list, add, edit, roll back and refresh them, and set up
 * the application that reads a tenant (permission grant, device sign-in).
 */
public interface Office365Discovery {

    GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException;

    Office365DiscoveryItemDto getDiscoveryItem(Long id) throws Office365DiscoveryException;

    void updateLastViewed(Long id) throws Office365DiscoveryException;

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

    void update(UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

    void rollback(String vid) throws Office365DiscoveryException;

    void refreshAll() throws Office365DiscoveryException;

    /**
     * Registers a new application in the tenant (with the signed-in admin's access token) and
     * grants it the permissions of the chosen services.
     */
    GrantPermissionsResponseDto createAndGrantNewPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

    /**
     * Grants the permissions of the chosen services to an existing application.
     */
    GrantPermissionsResponseDto grantExistingAppPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

    /**
     * Starts a device-code sign-in of a tenant admin.
     */
    GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException;

    /**
     * The admin's access token once the device-code sign-in is done.
     */
    GetAccessTokenResponseDto getAccessToken(String deviceCode) throws Office365DiscoveryException;
}
