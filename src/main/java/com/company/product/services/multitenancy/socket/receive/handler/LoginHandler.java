/*
 * Handles a remote tenant's login message arriving over the socket. The untyped message is
 * converted to a LoginRequest, checked for version compatibility and credentials under the master
 * system identity, and answered with a LoginResponse. Whether the connection is kept is decided in
 * a callback attached to the response, which runs after sending and either binds the connection to
 * the tenant or terminates it. Connection state lives in RemoteTenantConnectionInfoService, which
 * this class only asks to associate or terminate by connection identifier.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.utils.SocketUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoginHandler implements ReceiveRequestFromRemoteTenantIntegration {

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;
    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Failures inside the try, including a malformed message, are logged and end with the
     * connection terminated and an empty response.
     */
    @Override
    public ProcessMessageResponse processMessage(ProcessMessageRequest incomingRequest) {
        RequestInfo info = incomingRequest.getRequestInfo();
        try {
            // Round-trips the message through the shared Gson instance so whatever object type it
            // was decoded into is rebuilt as a typed LoginRequest; a null message serializes to
            // the JSON null literal, which parses back to null.
            String paramStr = SocketUtils.getSharedGsonInstance().toJson(incomingRequest.getMessage());
            LoginRequest request = SocketUtils.getSharedGsonInstance().fromJson(paramStr, LoginRequest.class);

            // Defaults for an empty message: the reply reports OTHERS, and because success stays
            // false the send callback terminates the connection.
            String resultingTenantUuid = null;
            CheckUserAuthenticationResponse.RESULT result = CheckUserAuthenticationResponse.RESULT.OTHERS;
            boolean success = false;
            if (request != null) {
                alerter.l7info("services.msp.handler.login.request",
                        info.getSourceHost(),
                        info.getTenantUuid(),
                        request.getUsername(),
                        request.getProductVersion(),
                        request.getClientType()
                );

                // Only an OK result marks success and records the tenant UUID the check resolved,
                // which the callback later binds to the connection.
                CheckUserAuthenticationResponse checkResponse = checkUserAuthentication(request, info);
                result = checkResponse.getResult();
                if (checkResponse.isOK()) {
                    success = true;
                    alerter.l7info("services.msp.handler.login.success",
                            info.getSourceHost(),
                            checkResponse.getTenantUuid(),
                            checkResponse.getTenantId(),
                            request.getUsername()
                    );
                    resultingTenantUuid = checkResponse.getTenantUuid();
                } else {
                    alerter.l7warn("services.msp.handler.login.failure",
                            info.getSourceHost(),
                            checkResponse.getTenantUuid(),
                            checkResponse.getTenantId(),
                            request.getUsername(),
                            checkResponse.getResult(),
                            checkResponse.getReason()
                    );
                }
            }
            // Both outcomes send a reply so the remote side learns the result; the connection's
            // fate is decided after sending.
            return createResponse(resultingTenantUuid, success, result, info);
        } catch (Throwable t) {
            // Any error closes the connection at once and returns a response with neither payload
            // nor callback.
            alerter.error(t);
            terminateConnection(info.getConnectionIdentifier());
            return new ProcessMessageResponse(null, null);
        }
    }

    /**
     * Runs the whole check under the master system identity via runAsMasterSystem; the closure's
     * generic result is cast to the response type.
     */
    private CheckUserAuthenticationResponse checkUserAuthentication(LoginRequest request, RequestInfo info) throws Exception {
        return new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                String mtVersion = VersionService.getProductVersion().getShortVersion();
                // Any difference between this product's short version and the remote version
                // yields a nonzero value; equal versions give 0 and the login goes on to the
                // credential check.
                int versionCheck = VersionComparator.compare(mtVersion, request.getProductVersion());
                String tenantUuid = info.getTenantUuid();

                // Looked up first by the UUID attached to the connection, then by the UUID sent in
                // the request; after a failed first lookup tenantUuid becomes the request's UUID
                // even if the second lookup also finds nothing, and that value reaches the
                // credential check.
                TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
                if (tenantInfo == null) {
                    tenantUuid = request.getUuid();
                    tenantInfo = multitenancyInfoService.getTenantInfo(request.getUuid());
                }
                // Unknown tenants skip the version check and alarm handling and go straight to the
                // credential check.
                if (tenantInfo != null) {
                    //tenant exists, so we can show the status
                    alerter.removeAlarmsByLRParam(tenantInfo.getTenantId(), ResourceConstants.TYPE.TENANT.getTypeUuid());
                    // On a mismatch an incompatible-version warning is raised, and any
                    // still-undismissed disconnected alarm for the tenant is cleared.
                    if (versionCheck != 0) {
                        alerter.alarmWarning(
                                EventConstants.SOURCE.MSP,
                                new RemoteTenantIncompatibleVersionEvent(tenantInfo.getTenantId(), tenantInfo.getName())
                        );
                        if(alerter.existNotDismissed(
                                ResourceConstants.TYPE.TENANT.getTypeUuid(),
                                tenantInfo.getTenantId(),
                                RemoteTenantDisconnectedEvent.class
                        )){
                            alerter.clearAlarmsForItemByLParamAndType(
                                    tenantInfo.getTenantId(),
                                    ResourceConstants.TYPE.TENANT,
                                    RemoteTenantDisconnectedEvent.class
                            );
                        }
                        // Rejection comes before the password is checked, so an incompatible
                        // client gets INCOMPATIBLE even with wrong credentials.
                        return (T) CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.INCOMPATIBLE);
                    }
                }

                // tenantUuid here is whichever UUID the lookup above settled on; the claimed
                // master UUID and source host go along with the credentials.
                CheckUserAuthenticationRequest checkRequest = new CheckUserAuthenticationRequest()
                        .setStUuid(request.getStUuid())
                        .setTenantUuid(tenantUuid)
                        .setUsername(request.getUsername())
                        .setPassword(request.getPassword())
                        .setSourceHost(info.getSourceHost());

                return (T) multitenancyService.checkUserAuthentication(checkRequest);
            }
        }.runAsMasterSystem();
    }

    /**
     * success and tenantUuid are captured so the callback can act once the message has gone out.
     */
    private ProcessMessageResponse createResponse(String tenantUuid, boolean success, CheckUserAuthenticationResponse.RESULT result, RequestInfo info) {
        // The authentication RESULT is converted by DtoHelperService into LoginResponse's own
        // RESULT type.
        LoginResponse response = new LoginResponse(DtoHelperService.convertTo(LoginResponse.RESULT.class, result));
        return new ProcessMessageResponse(response, (messageSent) -> {
            // The connection is kept only when the reply was sent and the login succeeded; a
            // failed send closes it even after a good login, and a failed login closes it after
            // the client has been told the result.
            if (messageSent && success) {
                try {
                    allowConnection(info.getConnectionIdentifier(), info.getSourceHost(), tenantUuid);
                } catch (MspServiceException e) {
                    alerter.error(e);
                    terminateConnection(info.getConnectionIdentifier());
                }
            } else {
                terminateConnection(info.getConnectionIdentifier());
            }
        });
    }

    /**
     * Records the host as the tenant's last used address, then binds the connection identifier to
     * the tenant UUID; an MspServiceException from here is handled by the callback in
     * createResponse.
     */
    private void allowConnection(String connectionIdentifier, final String host, final String tenantUuid) throws MspServiceException {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                multitenancyService.updateLastUsedAddress(tenantUuid, host);
            }
        }.runAsMasterSystemNoException();

        this.remoteTenantConnectionInfoService.associateConnectionWithTenant(connectionIdentifier, tenantUuid);
    }

    /**
     * Used by each termination path in this class: errors in processMessage, failed binding, and
     * rejected or unsent logins.
     */
    private void terminateConnection(String connectionIdentifier) {
        this.remoteTenantConnectionInfoService.terminateConnection(connectionIdentifier);
    }

}
