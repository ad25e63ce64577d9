package com.company.product.api.services.multitenancy;

import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;

/**
 * What an MSP server offers the standalone installations that are its remote tenants (called over the Ext Direct
 * router of the MSP server).
 */
public interface MultitenancyManagement {

    /**
     * May the installation connect as the tenant user? Answers with the port for tenant connections.
     */
    CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException;

    /**
     * As {@link #checkRemoteAuthorization}, and hands out the MSP server's certificate.
     */
    CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException;

    GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException;
}
