/*
 * Checks a remote-tenant login under per-identity attempt throttling. The identity is taken from
 * the username and is checked first with canAttempt and then with beginAttempt. After that the
 * user, the tenant and the role are checked in a fixed order, and each failed check returns a
 * failure response right away. The finally block always reports the outcome to finishAttempt, and
 * success is recorded only when every check has passed. Unexpected exceptions are logged and
 * returned as OTHERS failures carrying their message.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionThrottlingService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManageRemoteTenantOperation
        extends AbstractTenantOperation {

    @Autowired
    private UserService userService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerterMSPConnection;

    @Autowired
    protected MspConnectionThrottlingService mspConnectionThrottlingService;

    public CheckUserAuthenticationResponse checkUserAuthentication(
            CheckUserAuthenticationRequest request) {
        // Set to true only just before the success response, so every earlier return, including
        // the missing-identity and throttle returns, is reported to finishAttempt as a failure.
        boolean success = false;
        String username = request.getUsername();
        // Computed outside the try block so the finally block can pass it to finishAttempt; a null
        // username gives a null identity.
        String clientIdentity = buildClientIdentity(request);
        String deploymentUuid = request.getClientDeploymentUuid();

        try {
            String password = request.getPassword();
            String stUuid = request.getStUuid();

            // The finally block still runs on this early return and calls finishAttempt with a
            // null identity.
            if (clientIdentity == null) {
                return new CheckUserAuthenticationResponse(
                        CheckUserAuthenticationResponse.RESULT.OTHERS,
                        Lang.get("services.auth.failed.msp.missing.identity"),
                        /*role*/ null,
                        /*tenant*/ null,
                        /*user*/ null,
                        /*refresh*/ null);
            }

            // Requests that carry a client deployment uuid are additionally logged at debug level.
            if (deploymentUuid != null) {
                alerterMSPConnection.l7debug(
                        Lang.get("services.auth.msp.login.info", clientIdentity, username));
            }

            MspConnectionThrottlingService.CanAttemptResponse canAttempt =
                    mspConnectionThrottlingService.canAttempt(clientIdentity);
            // The wait time is converted from seconds to milliseconds for formatting, so 90
            // seconds left becomes 90000 ms.
            if (!canAttempt.isPossible()) {
                return CheckUserAuthenticationResponse.failBlockedWait(
                        Lang.get(
                                "services.auth.failed.msp.attempts",
                                (short) 5,
                                RenderingUtils.prettyMilliseconds(canAttempt.getSecondsLeft() * 1000)));
            }

            MspConnectionThrottlingService.BeginAttemptResponse throttlingResult =
                    mspConnectionThrottlingService.beginAttempt(clientIdentity);

            // A failed begin is split into a concurrent attempt and a reached limit; any other
            // result throws, and the catch below turns that into an OTHERS failure.
            if (!throttlingResult.isOk()) {
                switch (throttlingResult.getResult()) {
                case OTHER_IN_PROGRESS:
                    return CheckUserAuthenticationResponse.failOthers(
                            Lang.get("services.auth.failed.msp.in.progress"));
                case ATTEMPT_REACHED:
                    return CheckUserAuthenticationResponse.failBlockedWait(
                            Lang.get(
                                    "services.auth.failed.msp.attempts",
                                    (short) 5,
                                    RenderingUtils.prettyMilliseconds(throttlingResult.getSecondsLeft() * 1000)));
                default:
                    throw new FeatureNotSupportedException(
                            "MSP auth result not supported: " + throttlingResult.getResult());
                }
            }

            // User checks run in this order: missing, disabled, system user, wrong password, then
            // deleted status, and each returns AUTHENTICATION_FAILED.
            User targetUser = userService.getByUsername(username);

            if (targetUser == null) {
                alerterMSPConnection.l7error("services.remote.tenant.login.no.user", username, stUuid);
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }
            if (targetUser.isDisabled()) {
                alerterMSPConnection.l7error(
                        "services.remote.tenant.login.disabled.user",
                        username,
                        stUuid,
                        targetUser.getDisabledByUnsupportedLicense());
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }

            if (targetUser.isSystemUser()) {
                alerterMSPConnection.l7error("services.remote.tenant.login.system.user", username, stUuid);
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }

            if (!targetUser.isCorrectPassword(password)) {
                alerterMSPConnection.l7error("services.remote.tenant.login.bad.credentials", username, stUuid);
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }
            if (BooleanUtils.isTrue(targetUser.getDeleted()) && StringUtils.isEmpty(stUuid)) {
                // local deleted user only can login with ST_UUID
                alerterMSPConnection.l7error(
                        "services.remote.tenant.login.no.tenant.and.deleted.user", username, stUuid);
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }
            // A deleted user without a tenant who supplies an stUuid removes the matching remote
            // tenant record if one exists and gets TENANT_DELETED; otherwise authentication fails.
            if (BooleanUtils.isTrue(targetUser.getDeleted())
                    && targetUser.getTenant() == null
                    && StringUtils.isNotEmpty(stUuid)) {
                RemoteTenantInfo remoteTenantInfo =
                        gr.getSingleByAttribute(
                                RemoteTenantInfo.class, null, RemoteTenantInfo.ST_UUID_FIELD, stUuid);

                if (remoteTenantInfo != null) {
                    gr.remove(new Identifiable[] { remoteTenantInfo });
                    return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DELETED);
                } else {
                    alerterMSPConnection.l7error(
                            "services.remote.tenant.login.not.find.tenant.and.deleted.user", username, stUuid);
                    return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
                }
            }

            Tenant tenant = targetUser.getTenant() != null ? gr.reattach(targetUser.getTenant()) : null;

            // A login passes this block only if the user's tenant is a remote tenant and the
            // request's tenant uuid is empty or matches it. A remote tenant whose requested uuid
            // matches no existing tenant is only logged and the login continues with the user's
            // own tenant, so tenant is never null after this block.
            if (tenant == null
                    || Tenant.TYPE.REMOTE_TENANT != tenant.getType()
                    || StringUtils.isNotEmpty(request.getTenantUuid())
                            && !tenant.getUuid().equals(request.getTenantUuid())) {
                if (tenant != null
                        && Tenant.TYPE.REMOTE_TENANT == tenant.getType()
                        && StringUtils.isNotEmpty(request.getTenantUuid())
                        && gr.getByUuid(Tenant.class, request.getTenantUuid()) == null) {
                    alerterMSPConnection.l7error(
                            "services.remote.tenant.new", request.getTenantUuid(), tenant.getUuid());

                } else {
                    alerterMSPConnection.l7error("services.remote.tenant.not.valid.user", username);
                    return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
                }
            }

            if (!tenant.getStateInfo().getEnabled()) {
                alerterMSPConnection.l7error(
                        "services.remote.tenant.disabled", tenant.getName(), tenant.getUuid());

                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DISABLED);
            }
            // The login is rejected only when remote info exists and both the source host and the
            // stUuid differ from the recorded ones; matching either one is enough to pass.
            if (tenant.getRemoteTenantInfo() != null
                    && !Strings.CS.equals(
                            tenant.getRemoteTenantInfo().getLastUsedAddress(), request.getSourceHost())
                    && !Strings.CS.equals(tenant.getRemoteTenantInfo().getStUuid(), request.getStUuid())) {

                alerterMSPConnection.l7error(
                        "services.remote.tenant.used.by.other", tenant.getName(), tenant.getUuid());
                return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
            }

            Role role = targetUser.getRole() != null ? gr.reattach(targetUser.getRole()) : null;

            // A missing or non-remote-tenant role yields OTHERS rather than AUTHENTICATION_FAILED.
            if (role == null || Role.TYPE.REMOTE_TENANT != role.getType()) {
                return CheckUserAuthenticationResponse.failOthers(
                        Lang.get("services.remote.tenant.not.remote.tenant.role"));
            }
            success = true;
            return CheckUserAuthenticationResponse.successAuthorization(
                    tenant.getId(), tenant.getUuid(), targetUser.getId(), targetUser.getEmail());
        } catch (Throwable t) {
            alerter.error(t);
            // Any exception, including the unsupported throttling result, becomes an OTHERS
            // failure carrying its message, and the finally block still records the attempt as
            // failed.
            return CheckUserAuthenticationResponse.failOthers(t.getMessage());
        } finally {
            try {
                // Errors from finishing the attempt are only logged, so they cannot replace the
                // response already chosen.
                mspConnectionThrottlingService.finishAttempt(clientIdentity, success);
            } catch (Throwable finishError) {
                alerter.error(finishError);
            }
        }
    }

    // login attempts are throttled per user name
    private String buildClientIdentity(CheckUserAuthenticationRequest request) {

        return request.getUsername();
    }
}
