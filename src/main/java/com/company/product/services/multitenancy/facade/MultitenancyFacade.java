/*
 * Answers the remote calls of standalone installations acting as remote tenants. Each public call
 * except the removal first runs authenticate. It refuses with OTHERS when multitenancy mode is off
 * or the server is not listening; otherwise it checks the user's credentials as the master system
 * and copies the outcome onto the response. Only an OK response gets the listening port, the
 * certificate or the server description. The removal instead matches the request's tenant UUID and
 * installation id against a stored remote tenant, then disables it and removes it between the
 * initialization service's removal hooks.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The MSP server's side of its remote tenants ({@link MultitenancyManagement}): standalone installations sign in as
 * one of their tenant's users, learn the port for their tenant connection, the server's certificate and its
 * description, and may leave. Open to callers that are not signed in; every call authenticates with the tenant
 * user's credentials, and remote tenants are taken only while the server listens for them (which it does when the
 * licence allows remote tenants).
 */
@Service
@RemotingApiAction(MultitenancyManagement.class)
public class MultitenancyFacade implements MultitenancyManagement {

    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private TenantInitializationService tenantInitializationService;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Returns the response filled by authenticate; the port from the settings is added only on OK.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto response = new CheckRemoteTenantAuthorizationResponseDto();
            authenticate(request, response);
            if (response.isOK()) {
                response.setListeningPort(listeningPort());
            }
            return response;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {
        try {
            // Reuses the authorization check; its MultitenancyManagementException is rethrown
            // unchanged instead of being wrapped again.
            CheckRemoteTenantAuthorizationResponseDto response = checkRemoteAuthorization(request);
            if (response.isOK()) {
                // When Bootstrap.getCatalina() returns null the certificate is null, and
                // getCertificateOK is true only for a non-empty byte array.
                byte[] certificate = Bootstrap.getCatalina() != null ? Bootstrap.getCatalina().getServedCertificatePem() : null;
                response.setCertificate(certificate).setGetCertificateOK(certificate != null && certificate.length > 0);
            }
            return response;
        } catch (MultitenancyManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            GetMspInfoResponse response = new GetMspInfoResponse();
            // authenticate returns null when it refuses, but the response is then not OK, so the
            // method returns before auth is read.
            CheckUserAuthenticationResponse auth = authenticate(request, response);
            if (!response.isOK()) {
                return response;
            }
            BrandingInfo web = brandingResolver.getWebSettings();
            Tenant tenant = multitenancyService.getTenantByUuid(auth.getTenantUuid());
            response.setMspInfo(new GetMspInfoResponse.MspInfo()
                    .setName(brandingResolver.getProductName())
                    .setUuid(auth.getTenantUuid())
                    .setStUuid(tenant != null && tenant.getRemoteTenantInfo() != null ? tenant.getRemoteTenantInfo().getStUuid() : request.getStUuid())
                    .setListeningPort(listeningPort())
                    .setContactEmail(web != null ? web.getContactEmail() : null)
                    .setContactPhone(web != null ? web.getContactPhone() : null)
                    .setWebsite(web != null ? web.getWebsiteUrl() : null));
            // The certificate is set without any success flag here and may be null.
            response.setCertificate(Bootstrap.getCatalina() != null ? Bootstrap.getCatalina().getServedCertificatePem() : null);
            return response;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * The standalone installation leaves: its remote tenant is disabled and removed. The installation is known by
     * the id this server gave it.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void askRemoveRemoteTenant(final AskRemoveRemoteTenant request) throws MultitenancyManagementException {
        // Runs under the master system account. The request must name a remote tenant that has
        // remote info and whose stored installation id equals the non-empty one sent; anything
        // else fails with the localized "not valid" message.
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Tenant tenant = gr.getByUuid(Tenant.class, request.getTenantUuid());
                    if (tenant == null || !tenant.isRemoteTenant() || tenant.getRemoteTenantInfo() == null
                            || StringUtils.isEmpty(request.getStUuid())
                            || !request.getStUuid().equals(tenant.getRemoteTenantInfo().getStUuid())) {
                        throw new MultitenancyManagementException(Lang.get("services.remote.tenant.not.valid"));
                    }
                    String tid = tenant.getUuid();
                    // An enabled tenant is first disabled, with failOnError set and a manual
                    // reason, before any removal step runs.
                    if (MultitenancyInfoService.isEnabled(tid)) {
                        multitenancyService.setEnabledState(new SetEnabledStateRequest().setEnable(false).setFailOnError(true)
                                .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setTargetTenantUuids(List.of(tid)));
                    }
                    // The removal runs in this order: the removal hook, deleting the reattached
                    // entity, dropping the tenant from MultitenancyInfoService, then the
                    // after-removal hook. Both hooks get the same UUID, name and flags.
                    tenantInitializationService.runRemoval(tid, tenant.getName(), true, false);
                    gr.remove(gr.reattach(tenant));
                    MultitenancyInfoService.removeTenant(tid);
                    tenantInitializationService.runAfterRemoval(tid, tenant.getName(), true, false);
                    alerter.l7info("services.remote.tenant.removed", tenant.getName(), tid);
                    return null;
                }
            }.runAsMasterSystem();
        } catch (MultitenancyManagementException e) {
            // Exceptions already of the API type pass through; any other Throwable is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Sets the response's result and reason and returns the raw check result, or null when remote
     * tenants are not taken.
     */
    private CheckUserAuthenticationResponse authenticate(CheckRemoteTenantAuthorizationRequest request,
                                                         AbstractConnectionResponse response) throws Exception {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()
                || !RemoteTenantConnectionInfoService.isMSPListening()) {
            response.setResult(AbstractConnectionResponse.RESULT.OTHERS).setReason(Lang.get("services.remote.tenant.not.allowed"));
            return null;
        }
        // The identifier of the current call, when there is call metadata, is sent as the source
        // host.
        CallMetadata metadata = CallContext.getCallMetadata();
        final CheckUserAuthenticationRequest check = new CheckUserAuthenticationRequest()
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setStUuid(request.getStUuid())
                .setTenantUuid(request.getTenantUuid())
                .setClientDeploymentUuid(request.getClientDeploymentUuid())
                .setSourceHost(metadata != null ? metadata.getCallIdentifier() : null);
        CheckUserAuthenticationResponse auth = new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) multitenancyService.checkUserAuthentication(check);
            }
        }.runAsMasterSystem();
        // The check result is mapped to the response enum by constant name, so both enums must
        // share the names; a name missing from RESULT throws IllegalArgumentException, which the
        // public methods wrap.
        response.setResult(AbstractConnectionResponse.RESULT.valueOf(auth.getResult().name())).setReason(auth.getReason());
        return auth;
    }

    /**
     * Reads the configured listening port and returns -1 when the setting is unset.
     */
    private int listeningPort() {
        Integer port = settingsService.getIntegerValue("system.msp.console.listening.port");
        return port != null ? port : -1;
    }
}
