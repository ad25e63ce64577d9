/*
 * Each remote call turns its parameters into a request for AuthenticationService or
 * AuthenticationInfoService and maps the response to a DTO. Any failure leaves as
 * AuthenticationManagementException, and where a method raises one of its own it is re-thrown as
 * is. callerIdentifier supplies the caller key and falls back to "local" outside a router call.
 * Sign-in results go through toDto, which reads the security token left by the call to report a
 * pending second step and to work out the page to open through successPoint.
 */
package com.company.product.services.authentication.facade;

import com.company.product.api.services.authentication.AuthenticationManagement;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.api.services.authentication.dto.CredentialsResetResultDto;
import com.company.product.api.services.authentication.dto.DefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.LoggedUserDto;
import com.company.product.api.services.authentication.dto.LoginResultDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.CustomAuthenticationSuccessHandler;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The router's sign-in API ({@link AuthenticationManagement}) over {@link AuthenticationService}. The caller's
 * address (from the router call) keys the lockout counters and names the source host in the events.
 */
@Service
@RemotingApiAction(AuthenticationManagement.class)
public class AuthenticationFacade implements AuthenticationManagement {

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;
    /**
     * Used only to compute the redirect target after a successful sign-in, never to write to the
     * real response.
     */
    @Autowired
    private CustomAuthenticationSuccessHandler successHandler;
    @Autowired
    private ReportingService reportingService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public LoginResultDto login(String username, String password) throws AuthenticationManagementException {
        try {
            String caller = callerIdentifier();
            // An empty username is sent as null; the password passes unchanged, with no trimming.
            LoginResponse response = authenticationService.login(new LoginRequest()
                    .setUsername(StringUtils.isEmpty(username) ? null : username)
                    .setPassword(password)
                    .setCallerIdentifier(caller)
                    .setSourceHost(caller));
            return toDto(response);
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public LoginResultDto loginWithTwoFa(String keyCode, boolean emailCode) throws AuthenticationManagementException {
        try {
            String caller = callerIdentifier();
            // The code is passed untrimmed; emailCode tells the check to expect an e-mailed code
            // rather than an authenticator code.
            return toDto(authenticationService.loginWithTwoFa(new LoginWithTwoFaRequest()
                    .setKeyCode(keyCode).setEmailCode(emailCode).setCallerIdentifier(caller).setSourceHost(caller)));
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public LoginResultDto loginWithoutTwoFa() throws AuthenticationManagementException {
        try {
            // Passes the currently signed-in user; whether the two-factor step may be skipped is
            // left to the service.
            return toDto(authenticationService.loginWithoutTwoFa(authenticationService.getLoggedUser()));
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
    public File getTwoFaBackupCodeReport() throws AuthenticationManagementException {
        try {
            UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
            // Refused with no token and while the second step is still PENDING, so the codes are
            // available only once the token is past that state.
            if (token == null || token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
                throw new AuthenticationManagementException(Lang.get("services.auth.security.user.not.auth"));
            }
            User user = authenticationService.getLoggedUser();
            // The report carries the secret key, QR code and backup codes; only its HTML output
            // file is returned.
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            // Written to the temp folder and deleted once sent.
            return reportingService.createUserAuthenticationBackupCodeReport(new CreateUserAuthenticationBackupCodeReportRequest(
                    user.getId(), twoFaInfo.getSecretKey(), twoFaInfo.getQrCode(), twoFaInfo.getBackupCodes()))
                    .getReport().getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
        } catch (AuthenticationManagementException e) {
            // Re-thrown as it is, so the refusal message is not wrapped in a second exception.
            throw e;
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void sendTwoFaCodeByEmail() throws AuthenticationManagementException {
        try {
            UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
            // The reverse of the backup-report guard: a code is e-mailed only while the second
            // step is still PENDING.
            if (token == null || token.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
                throw new AuthenticationManagementException(Lang.get("services.auth.2fa.not.pending"));
            }
            User user = authenticationService.getLoggedUser();
            // The alternative address wins when it is non-empty: with an alternative of "" and a
            // primary address set, the primary one gets the code.
            String email = StringUtils.defaultIfEmpty(user.getAlternativeEmail(), user.getEmail());
            if (StringUtils.isEmpty(email)) {
                throw new AuthenticationManagementException(Lang.get("services.auth.2fa.no.email"));
            }
            authenticationService.sendRandomKeyCodeToEmail(email, true);
        } catch (AuthenticationManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void logout() throws AuthenticationManagementException {
        try {
            // Signing out is left wholly to the service; only the exception type changes.
            authenticationService.logout();
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean isLogged() throws AuthenticationManagementException {
        try {
            return authenticationService.isLogged();
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public LoggedUserDto getLoggedUser() throws AuthenticationManagementException {
        try {
            // With no token the caller gets null instead of an error; any token, PENDING included,
            // goes on to read the user info.
            if (AuthenticationInfoService.getUserAuthentication() == null) {
                return null;
            }
            return toDto(authenticationInfoService.getLoggedUserInfoCurrent());
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public DefaultCredentialsDto getDefaultCredentialsState() throws AuthenticationManagementException {
        try {
            // Only whether default credentials may still be used, and the default login, reach the
            // client.
            CanUseDefaultCredentialsResponse response = authenticationService.canUseDefaultCredentials();
            return new DefaultCredentialsDto().setPossible(response.isPossible()).setDefaultLogin(response.getDefaultLogin());
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void configureDefaultCredentials(String fullName, String login, String email, String password)
            throws AuthenticationManagementException {
        try {
            // A blank login or an empty password is refused before the service is called; a
            // password of spaces passes, since only the login is checked for blankness.
            if (StringUtils.isBlank(login) || StringUtils.isEmpty(password)) {
                throw new AuthenticationManagementException(Lang.get("services.auth.account.setup.empty"));
            }
            // A missing full name becomes "", a blank email becomes null, and the login is
            // trimmed, so "  admin " becomes "admin"; the password is kept exactly.
            authenticationService.configureDefaultCredentials(StringUtils.defaultString(fullName), login.trim(),
                    StringUtils.isBlank(email) ? null : email.trim(), password);
        } catch (AuthenticationManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CanTryResponseDto canLogin() throws AuthenticationManagementException {
        try {
            String caller = callerIdentifier();
            // Both counters are read for the same caller, one for the password step and one for
            // the two-factor step, so the client can show each wait separately.
            CanTryResponse login = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, caller);
            CanTryResponse twoFa = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, caller);
            // isLogin is true for any token, including one still waiting for the second step.
            return new CanTryResponseDto()
                    .setIsLogin(AuthenticationInfoService.getUserAuthentication() != null)
                    .setIsPossible(login.isPossible())
                    .setFailedAttempts(login.getFailedAttempts())
                    .setWaitTimeLeft(login.getSecondsLeft())
                    .setIsPossible2fa(twoFa.isPossible())
                    .setFailedAttempts2fa(twoFa.getFailedAttempts())
                    .setWaitTimeLeft2fa(twoFa.getSecondsLeft());
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CredentialsResetResultDto initiateCredentialsReset(String loginOrEmail, boolean viaEmail)
            throws AuthenticationManagementException {
        try {
            // The search string, a login or an email, goes on untrimmed together with the caller
            // key.
            InitiateUserCredentialsResetResponse response = authenticationService.initiateUserCredentialsReset(
                    new InitiateUserCredentialsResetRequest().setSearchString(loginOrEmail).setResetViaEmail(viaEmail)
                            .setCallerIdentifier(callerIdentifier()));
            // A null result enum becomes a null name rather than an error.
            return new CredentialsResetResultDto()
                    .setResult(response.getResult() != null ? response.getResult().name() : null)
                    .setSuccess(response.isSuccess())
                    .setReason(response.getReason())
                    .setCanDoLocal(response.isCanDoLocal());
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CredentialsResetResultDto finishCredentialsReset(String token) throws AuthenticationManagementException {
        try {
            // The token is passed as received; this call fills the login in the result DTO, while
            // initiateCredentialsReset fills canDoLocal instead.
            FinishUserCredentialsResetResponse response = authenticationService.finishUserCredentialsReset(
                    new FinishUserCredentialsResetRequest().setToken(token).setCallerIdentifier(callerIdentifier()));
            return new CredentialsResetResultDto()
                    .setResult(response.getResult() != null ? response.getResult().name() : null)
                    .setSuccess(response.isSuccess())
                    .setReason(response.getReason())
                    .setLogin(response.getLogin());
        } catch (Throwable t) {
            throw new AuthenticationManagementException(t);
        }
    }

    /**
     * Outside a router call, or when the call has no identifier, every caller shares the single
     * key "local" and so one lockout counter.
     */
    private static String callerIdentifier() {
        CallMetadata metadata = CallContext.getCallMetadata();
        return metadata != null && metadata.getCallIdentifier() != null ? metadata.getCallIdentifier() : "local";
    }

    private LoginResultDto toDto(LoginResponse response) throws IOException {
        // The user part is null when the response carries no user info.
        LoginResultDto dto = new LoginResultDto()
                .setResult(response.getResult() != null ? response.getResult().name() : null)
                .setSuccess(response.isSuccess())
                .setReason(response.getReason())
                .setFirstLogin(response.isFirstLogin())
                .setConfigured(response.isConfigured())
                .setUser(toDto(response.getUserInfo()));
        // Read after the service call, so this is the token that call left in the context; after a
        // correct password with two-factor on it is PENDING, and twoFaPending tells the client to
        // ask for the code.
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        // On a failed result, or with no token, twoFaPending and entryPoint stay unset.
        if (response.isSuccess() && token != null) {
            dto.setTwoFaPending(token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING);
            dto.setEntryPoint(successPoint(token));
        }
        return dto;
    }

    /**
     * Where the signed-in user goes: the success handler's redirect for the call's request (the BMR page with its
     * parameters for a sign-in in BMR mode, else the entry point); the entry point for a call forwarded from an MSP.
     */
    private String successPoint(UserAuthenticationToken token) throws IOException {
        // Either part missing, or not of a servlet type, means the entry point is looked up from
        // the token's tenant identifier instead.
        CallMetadata metadata = CallContext.getCallMetadata();
        if (metadata == null || !(metadata.getRequest() instanceof HttpServletRequest request)
                || !(metadata.getResponse() instanceof HttpServletResponse response)) {
            return HttpEndpointInfo.create(token.getAccountInfo().getTenantIdentifier()).getEntryPoint();
        }
        // A one-element array, because the anonymous wrapper can only capture effectively final
        // locals; it holds the last redirect target.
        String[] location = new String[1];
        successHandler.onAuthenticationSuccess(request, new HttpServletResponseWrapper(response) {
            @Override
            public void sendRedirect(String target) {
                location[0] = target;
            }
        }, token);
        // Null when the handler finishes without redirecting.
        return location[0];
    }

    private static LoggedUserDto toDto(UserInfo ui) {
        // A null user info maps to a null user.
        if (ui == null) {
            return null;
        }
        // Enums go out as their names, with null kept as null; twoFaEnabled is a Boolean and may
        // itself be null, while the other flags are primitives.
        return new LoggedUserDto()
                .setId(ui.getId())
                .setLogin(ui.getLogin())
                .setName(ui.getName())
                .setEmail(ui.getEmail())
                .setTenantIdentifier(ui.getTenantIdentifier())
                .setUserType(ui.getUserType() != null ? ui.getUserType().name() : null)
                .setPermissions(ui.getPermissions())
                .setTwoFaEnabled(ui.getTwoFaEnabled())
                .setTwoFaConfigured(ui.isTwoFaConfigured())
                .setTwoFaMethodType(ui.getMethodType() != null ? ui.getMethodType().name() : null)
                .setQrCode(ui.getQrCode())
                .setCanSkipTwoFaConfiguration(ui.isCanSkipTwoFaConfiguration())
                .setBackupCodes(ui.getBackupCodes());
    }
}
