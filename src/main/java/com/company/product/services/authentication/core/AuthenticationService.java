/*
 * Runs the authentication flows: local and Active Directory login, default-account set-up and
 * login, logout, credential reset by e-mail or local file, and per-tenant AD integration settings.
 * Login and both reset steps pair a throttling beginAttempt with a finishAttempt in a finally
 * block, keyed by request type and caller. A successful login builds a UserAuthenticationToken
 * through ManageSecurityTokenOperation and installs it with applySecurityToken; getLoggedUser,
 * isLogged and logout read that current authentication back. Tenant-specific reads run inside
 * RunAsClosure as the tenant's system user. Refused logins past the throttle check raise a
 * UserLoginFailedEvent warning, and most failures surface as AuthenticationServiceException.
 */
package com.company.product.services.authentication.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.AdLoginResponse;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.authentication.core.call.CheckAdIntegrationUniquenessResponse;
import com.company.product.services.authentication.core.call.CheckUniquenessRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.core.model.AdIntegrationState;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.operations.LoginWithTwoFaOperation;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.CredentialsResetAttemptedEvent;
import com.company.product.services.authentication.events.CredentialsResetEvent;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.events.UserLogoutEvent;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingInfo;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.identity.IdentityService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so one shared instance serves all callers. Per-request state is
 * not kept in fields but in the current authentication set through applySecurityToken.
 */
@Service
public class AuthenticationService {

  @Autowired
  private UserService userService;
  @Autowired
  private UsersService usersService;
  @Autowired
  private ADDomainService adDomainService;
  @Autowired
  private EmailService emailService;
  /**
   * Per-user settings store; the credential reset flow keeps the reset token and its creation time
   * here under the target user.
   */
  @Autowired
  @Qualifier("UserSettingsService")
  private SettingsService userSettingsService;
  /**
   * Settings store used only inside RunAsClosure.runAsSystem(tid), so the AD integration keys it
   * reads and writes belong to the tenant that tid selects.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;
  @Autowired
  private GenericResolver gr;
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;
  /**
   * Keeps attempt state per caller id built by createCallerId; every beginAttempt in this class is
   * matched by a finishAttempt in a finally block, while canRequest only peeks with canAttempt.
   */
  @Autowired
  private RequestThrottlingService requestThrottlingService;
  @Autowired
  private LdapManagementService ldapManagementService;
  @Autowired
  private IdentityService identityService;
  @Autowired
  private MultitenancyInfoService multitenancyInfoService;
  @Autowired
  private ConfigurationInfoService configurationInfoService;
  @Autowired
  private LicensingService licensingService;
  @Autowired
  private AuthenticationInfoService authenticationInfoService;
  @Autowired
  private LoginWithTwoFaOperation loginWithTwoFaOperation;
  @Autowired
  private ManageSecurityTokenOperation manageSecurityTokenOperation;
  /**
   * Spring Security registry of live sessions, walked by logoutAllUserSessions to expire them.
   */
  @Autowired
  private SessionRegistry sessionRegistry;
  @Autowired
  private AdUserResolutionService adUserResolutionService;

  /**
   * Held only by configureDefaultCredentials, so two concurrent set-up calls on this instance
   * cannot both find and rewrite the same password-less account.
   */
  private final Object USER_ATTR_CHANGE_LOCK = new Object();

  /**
   * Prefix of the throttling caller id; each value gives a different id for the same caller, so
   * for example login attempts and reset attempts are counted under separate keys.
   */
  public enum REQUEST_TYPE {
    LOGIN, RESET_START, RESET_FINISH, LOGIN_2FA, CONNECT_MSP;
  }

  /**
   * Installs the system user security token of the current tenant, e.g. for background processes
   */
  public static void impersonateSystemUser() {
    // The token installed belongs to whichever tenant identifier MultitenancyInfoService reports
    // at call time.
    String tid = MultitenancyInfoService.getTenantIdentifier();
    applySecurityToken(ManageSecurityTokenOperation.getSystemAuthenticationToken(tid));
  }

  /**
   * False when no user token is installed; otherwise the permission is read from the current
   * token, not reloaded from the user's role.
   */
  public boolean canAccessUsersRolePage() {
    UserAuthenticationToken userAuth = AuthenticationInfoService.getUserAuthentication();
    return userAuth != null && userAuth.hasPermission("PERMISSION_VIEW_USERS");
  }

  /**
   * @return if permission is changed for the specified user
   */
  public static boolean isPermissionChanged(final User user) {
    Authentication authentication = AuthenticationInfoService.getCurrentAuth(); // can be a context with anonymous user
    if (authentication instanceof UserAuthenticationToken) {
      UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
      // Only the caller's own token is compared; for another user or a non-user authentication the
      // answer is false. Example: permissions changed at 10:05 with the token created at 10:00
      // gives compareTo > 0, so true; a null change time is never treated as a change.
      if (auth.getAccountInfo().getUserId().equals(user.getId())) {
        // User is logged - permissions changed after the token was created
        return user.getPermissionsChanged() != null && user.getPermissionsChanged().compareTo(auth.getTokenCreated()) > 0;
      }
    }
    return false;
  }

  public static boolean isCurrentUser(Long id) {
    Authentication auth = AuthenticationInfoService.getCurrentAuth();
    // False for anonymous or non-user authentication, and false for a null id because equals is
    // called on the token's user id.
    return auth instanceof UserAuthenticationToken && ((UserAuthenticationToken) auth).getAccountInfo().getUserId().equals(id);
  }

  public static void impersonateUser(User user, String userTenantUuid, Role role) {
    // Two-factor users get LOGGED_IN, others NOT_REQUIRED, and the first-login time stamps the
    // token. Unlike autoLogin, no tenant, disabled, deleted or system-user check is made before
    // the token is installed.
    UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid,
        user.getFirstLogin(), role, user.getTwoFaInfo().isEnabled() ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN
            : UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
    applySecurityToken(token);
  }

  @RunAsMasterTenant
  public CanTryResponse canRequest(REQUEST_TYPE requestType, String callerIdentifier) {
    // canAttempt does not open an attempt, so no finishAttempt is needed. LOGIN_2FA reads the
    // separate two-factor fields of the response; every other type reads the general ones.
    RequestThrottlingService.CanAttemptResponse result = requestThrottlingService.canAttempt(createCallerId(requestType, callerIdentifier));
    if (requestType.equals(REQUEST_TYPE.LOGIN_2FA)) {
      return new CanTryResponse(result.isPossible2fa(), result.getFailedAttempts2fa(), result.getSecondsLeft2fa());
    } else {
      return new CanTryResponse(result.isPossible(), result.getFailedAttempts(), result.getSecondsLeft());
    }
  }

  @RunAsMasterTenant
  public LoginResponse login(LoginRequest request) throws AuthenticationServiceException {
    // Set to true only after every rejection check has passed; the finally block reports it to the
    // throttler, so an early return or an exception before that point counts as a failed attempt.
    boolean success = false;
    // Collects timing lines, printed only in debug mode from the finally block.
    StringBuilder logBuilder = new StringBuilder();
    try {
      User targetUser = null; // User to resolve
      String username = request.getUsername(), password = request.getPassword();
      DateTime now = DatetimeUtils.getCurrentDatetime();
      long started = System.currentTimeMillis();
      // Stays null unless the name has domain form and a known domain matched; the password check
      // below uses it to decide whether the local password must be verified.
      AdLoginResponse adLoginResponse = null; // AD login mode
      {
        // Opens the attempt under the LOGIN id. Even when the throttler refuses and the method
        // returns early, the finally block still calls finishAttempt with success false.
        RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(createCallerId(REQUEST_TYPE.LOGIN, request.getCallerIdentifier()));
        logBuilder.append(Lang.get("services.auth.login.start.request.attempt.done",
            username, RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started)));
        if (!result.isOk()) {
          // The two expected refusals map to their own responses; any other result becomes
          // FeatureNotSupportedException, which the outer catch wraps into
          // AuthenticationServiceException.
          switch (result.getResult()) {
            case OTHER_IN_PROGRESS:
              return LoginResponse.failOther(Lang.get("services.auth.failed.in.progress"));
            case ATTEMPT_REACHED:
              return LoginResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
            default:
              throw new FeatureNotSupportedException("result not supported: " + result.getResult());
          }
        }
      }
      if (username == null) { // Auto-login mode
        // The default account is used here: canUseDefaultCredentials attaches a user only when no
        // AD integration is enabled, exactly one enabled non-system user exists and that user has
        // no password.
        CanUseDefaultCredentialsResponse response = canUseDefaultCredentials();
        if (!response.isPossible()) {
          I18nKey reason = Lang.toKey("services.auth.login.no.default");
          alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
          return LoginResponse.failOther(reason.toString());
        }
        targetUser = response.getUser();
      } else {
        // Domain-form names try AD first. A null adLoginResponse means no known domain matched,
        // and the code falls through to a local lookup of the full name as typed.
        if (LdapManagementService.isDomainAccount(username)) { // Try AD
          adLoginResponse = tryAdLogin(username, password);
          if (adLoginResponse != null) { // the username with domain format
            if (adLoginResponse.isSuccess()) {
              targetUser = adLoginResponse.getTargetUser();
              if (targetUser == null) { // AD login mode but user is not resolved
                I18nKey reason = Lang.toKey("services.auth.login.invalid");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                return LoginResponse.failOther(reason.toString());
              }
            } else {
              // The failure response built in tryAdLogin is logged with its reason and returned
              // unchanged.
              LoginResponse loginResponse = adLoginResponse.getPrematureLoginResponse();
              alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, loginResponse.getReason()));
              return adLoginResponse.getPrematureLoginResponse();
            }
          }
        }
      }
      if (targetUser == null) { // not resolved via AD
        // Also reached for domain-form names whose domain is unknown; the lookup uses the username
        // exactly as given.
        targetUser = userService.getByUsername(username);
      }
      if (targetUser == null) {
        I18nKey reason = Lang.toKey("services.auth.login.invalid");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failOther(reason.toString());
      }
      // A user without tenant maps to the string "0". Tenant checks run in order disabled,
      // inaccessible, remote; the first two share the tenant-disabled response type, the third has
      // its own.
      String userTenantUuid = getTenantUuid(targetUser);
      if (!MultitenancyInfoService.isEnabled(userTenantUuid)) {
        I18nKey reason = Lang.toKey("services.auth.login.tenant.disabled");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failTenantDisabled(reason.toString());
      }
      if (!multitenancyInfoService.isAccessible(userTenantUuid)) {
        I18nKey reason = Lang.toKey("services.auth.login.tenant.inaccessible");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failTenantDisabled(reason.toString());
      }
      if (MultitenancyInfoService.isRemoteTenant(userTenantUuid)) {
        I18nKey reason = Lang.toKey("services.auth.login.tenant.access.denied");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failRemoteTenantLogin(reason.toString());
      }
      // These state checks come before the password check, so a deleted or system account is
      // refused with its own reason whatever password was given.
      if (targetUser.getDeleted()) {
        I18nKey reason = Lang.toKey("services.auth.login.invalid.state");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failOther(reason.toString());
      }
      if (targetUser.isSystemUser()) {
        I18nKey reason = Lang.toKey("services.auth.login.invalid.type");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failOther(reason.toString());
      }
      // The local password is checked only when AD did not yield the user, since an AD user was
      // already verified by the directory bind. A user with no stored password accepts only a null
      // or empty password: "" passes, "x" fails, which is how the auto-login path gets through.
      if (adLoginResponse == null || adLoginResponse.getTargetUser() == null) {
        if (targetUser.hasPassword()) {
          if (password == null || !targetUser.isCorrectPassword(password)) {
            I18nKey reason = Lang.toKey("services.auth.login.invalid");
            alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
            return LoginResponse.failOther(reason.toString());
          }
        } else {
          if (password == null || password.isEmpty()) { // OK
          } else {
            I18nKey reason = Lang.toKey("services.auth.login.invalid");
            alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
            return LoginResponse.failOther(reason.toString());
          }
        }
      }
      // Checked after the password, so the disabled response is only returned to a caller whose
      // credentials were accepted.
      if (targetUser.isDisabled()) {
        I18nKey reason = Lang.toKey("services.auth.login.user.disabled");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failUserDisabled(reason.toString());
      }
      boolean isConfigured = true;
      boolean isFirstLogin = targetUser.isFirstLogin();
      // Without a role no permission set can be built, so the login is reported as not configured
      // rather than invalid.
      if (targetUser.getRole() == null) {
        I18nKey reason = Lang.toKey("services.auth.login.not.role.configured");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
        return LoginResponse.failNotConfigured(reason.toString());
      }
      Role role = targetUser.getRole() != null ? gr.reattach(targetUser.getRole()) : null;
      // A first login is stamped with now; later logins reuse the stored first-login time.
      DateTime tokenTimestamp = isFirstLogin ? now : targetUser.getFirstLogin();
      // This first token assumes no second factor; it serves the permission checks below and is
      // replaced by a PENDING token when two-factor is enabled.
      UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(targetUser, userTenantUuid, tokenTimestamp, role,
          UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
      // In multitenancy mode, master and remote tenant users skip the product configuration check,
      // and a master tenant user must hold either the tenant-viewing or the configuration-access
      // permission.
      if (MultitenancyInfoService.isMultitenancyModeEnabled()
          && (MultitenancyInfoService.isMasterTenant(userTenantUuid) || MultitenancyInfoService.isRemoteTenant(userTenantUuid))) { // master or remote tenant
        if (MultitenancyInfoService.isMasterTenant(userTenantUuid)) { // Check not configured for the master tenant if has permission
          if (!token.hasPermission("PERMISSION_VIEW_TENANTS")
              && !token.hasPermission("PERMISSION_ACCESS_CONFIGURATION")) {
            I18nKey reason = Lang.toKey("services.auth.login.not.configured");
            alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
            return LoginResponse.failNotConfigured(reason.toString());
          }
        }
      } else { // single tenancy or product user
        // Single tenancy or a non-master tenant: product configuration is read as that tenant's
        // system user. Login needs inventory and transporters each configured or editable by the
        // user; e.g. inventory configured, transporters not and no transporter edit permission
        // means refusal. isConfigured, all mandatory parts, is only passed to the client.
        ProductConfigurationResponse confResponse = new RunAsClosure() {
          @Override
          public <T> T execute() throws Exception {
            return (T) configurationInfoService.getProductConfiguration();
          }
        }.runAsSystem(userTenantUuid);
        isConfigured = confResponse.areMandatoryConfigured();
        if ((confResponse.isInventoryServiceConfigured()
            || token.hasPermission("PERMISSION_EDIT_CONFIGURATION_INVENTORY"))
            && (confResponse.isTransporterServiceConfigured()
                || token.hasPermission("PERMISSION_EDIT_CONFIGURATION_TRANSPORTERS"))) {
        } else {
          I18nKey reason = Lang.toKey("services.auth.login.not.configured");
          alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
          return LoginResponse.failNotConfigured(reason.toString());
        }
      }
      // With an expired license whose grace period has ended, enableTwoFa is invoked for this user
      // and the entity reread; a failure there is only logged and the login continues.
      if (licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded()) {
        try {
          usersService.enableTwoFa(new EnableTwoFaRequest(CollectionUtils.ar(targetUser.getId()), false));
          targetUser = gr.reattach(targetUser);
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
      // From here the attempt counts as successful for throttling even if a later step throws.
      success = true;
      boolean hasPermissionSkipTwoFa = false;
      // A null flag counts as disabled. With two-factor on, the token is rebuilt as PENDING so a
      // second step is still needed, and PERMISSION_MANAGE_USERS, read from the first token, sets
      // whether the client may skip the two-factor configuration.
      Boolean twoFaIsEnabled = targetUser.getTwoFaInfo().getEnabled();
      if (Boolean.TRUE.equals(twoFaIsEnabled)) {
        hasPermissionSkipTwoFa = token.hasPermission("PERMISSION_MANAGE_USERS");
        token = ManageSecurityTokenOperation.collectSecurityTokensFrom(targetUser, userTenantUuid, tokenTimestamp, role,
            UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING);
        // An incomplete set-up is put back to its initial state before the save below, so the QR
        // code placed into UserInfo comes from the reloaded user.
        if (!usersService.isAllStepTwoFaConfigured(targetUser)) {
          usersService.updateTwoFaConfigToInitialState(targetUser);
          targetUser = gr.reattach(targetUser); // with the new secret, which the save below keeps
        }
      }
      // Installed before the user is saved and before getLoggedUserInfoCurrent is called below.
      applySecurityToken(token);
      if (isFirstLogin) {
        // The first-login flag is cleared and now recorded, the same value that stamped the token.
        targetUser.setFirstLogin(false).setFirstLogin(now);
      }
      // The incremented count is persisted by the same save as the first-login change.
      int loggedInCount = targetUser.getLoggedInCount() + 1;
      targetUser.setLoggedInCount(loggedInCount);
      gr.save(targetUser);
      // With a pending second factor only the first step is logged; UserLoginEvent is raised in
      // this method only when no second step is needed.
      if (Boolean.TRUE.equals(twoFaIsEnabled)) {
        alerter.l7info("services.auth.login.first.step.done", username, request.getSourceHost());
      } else {
        alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(targetUser.getLogin(), request.getSourceHost()));
      }
      UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
      ui.setName(targetUser.getName());
      ui.setQrCode(targetUser.getTwoFaInfo().getQrCode());
      ui.setCanSkipTwoFaConfiguration(hasPermissionSkipTwoFa);
      logBuilder.append(Lang.get("services.auth.has.logged",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started)));
      return LoginResponse.success(isFirstLogin, ui, isConfigured);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      // Runs on every exit path; finishAttempt uses the same caller id that beginAttempt received.
      if (GlobalSettingsService.isDebugMode() && !logBuilder.isEmpty()) {
        alerter.info(logBuilder.toString());
      }
      requestThrottlingService.finishAttempt(createCallerId(REQUEST_TYPE.LOGIN, request.getCallerIdentifier()), success);
    }
  }

  public LoginResponse loginWithTwoFa(LoginWithTwoFaRequest request) throws AuthenticationServiceException {
    // The second step is handled entirely by the operation class, with no throttling call made in
    // this method.
    return loginWithTwoFaOperation.loginWithTwoFa(request);
  }

  /**
   * Post-configuration step for the two-fa configuration
   */
  @RunAsMasterTenant
  public void applyTwoFaLoggedStateToCurrentlyLoggedUser(User user) {
    // All work is done by the operation class on the currently installed token.
    loginWithTwoFaOperation.applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
  }

  public boolean verifyTwoFaTotpSetup(String keyCode, String secretKey) throws AuthenticationServiceException {
    try {
      // A null secret returns false without computing a code. Only the single code TwofaUtils
      // computes now is compared; a null keyCode with a secret present throws and is wrapped.
      return (secretKey != null) && keyCode.equals(TwofaUtils.getTotpCode(secretKey));
    } catch (Exception e) {
      throw new AuthenticationServiceException(e);
    }
  }

  public void applyPermissionsToCurrentlyLoggedUser(User user, Role role) {
    // Replaces the permissions on the current token from the given role via the operation class.
    manageSecurityTokenOperation.applyPermissionsToCurrentlyLoggedUser(user, role);
  }

  private AdLoginResponse tryAdLogin(String loginName, String password) throws AuthenticationServiceException {
    // Returns null when the name is not in domain form or no known domain matches, otherwise an
    // AdLoginResponse carrying either the resolved user or a premature failure response; the
    // connection from a successful bind is closed in finally.
    LdapConnection ldapConnection = null;
    StringBuilder logBuilder = new StringBuilder();
    long started = System.currentTimeMillis();
    ADDomain activeDomain = null;
    String domainName = null;
    try {
      if (!LdapManagementService.isDomainAccount(loginName)) {
        return null;
      }
      long startedStep = System.currentTimeMillis();
      // getOne is the bare user name and getTwo the domain. The domain is matched by name first,
      // then by searching every enabled or disabled domain for the login as a user principal name.
      Pair<String, String> usernameAndDomainPair = LdapManagementService.extractUsernameAndDomain(loginName);
      String username = usernameAndDomainPair.getOne();
      activeDomain = adDomainService.getExistDomainByDomainName(usernameAndDomainPair.getTwo());
      if (activeDomain == null) { // domain not known by name, search the known domains for the login
        activeDomain = getDomainContainLoginName(loginName);
        if (activeDomain == null) {
          return null;
        }
      }
      domainName = activeDomain.getDomainName();
      logBuilder.append(Lang.get("services.auth.ad.try.login.prepare.info",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));
      startedStep = System.currentTimeMillis();
      // Picks a server for the domain honouring its preferred controller and LDAPS flag; a null
      // answer is reported as an unreachable domain controller.
      String ldapServer = ldapManagementService.getLdapServer(domainName, activeDomain.getPreferredDc(),
          activeDomain.isUseLdaps());
      logBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.get.ldap",
          domainName, RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));
      if (ldapServer == null) {
        return new AdLoginResponse().setPrematureLoginResponse(
            LoginResponse.failOther(Lang.get("services.auth.ad.login.domain.controller.not.reachable")));
      }
      startedStep = System.currentTimeMillis();
      // Binds with the user's own name and password, so the directory itself checks the
      // credentials.
      LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService.authenticate(
          new LdapConnectionInfo(ldapServer, domainName, username, password,
              ldapManagementService.getFollowReferralsModeOption()));
      // Holds at most one entry, the failed bind's result and reason, which
      // getLdapAuthenticateError turns into a login response.
      Map<LdapAuthenticateResponse.RESULT, String> ldapAuthenticateErrorMap = new HashMap<>();
      logBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.authenticates",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));
      if (ldapAuthenticateResponse.isSuccess()) {
        ldapConnection = ldapAuthenticateResponse.getConnection();
      } else {
        ldapAuthenticateErrorMap.put(ldapAuthenticateResponse.getResult(), ldapAuthenticateResponse.getReason());
        return getLdapAuthenticateError(ldapAuthenticateErrorMap);
      }
      startedStep = System.currentTimeMillis();
      // Searches over the same bound connection with a filter built from the bare user name; only
      // the first match is used.
      List<LdapUserAccount> users = ldapManagementService.getUsers(
          ldapConnection,
          ldapManagementService.getFullUserDataFunction(),
          ldapManagementService.buildStringUserFilter(username, null),
          ldapManagementService.buildFullAttributesForUser());
      logBuilder.append(Lang.get("services.auth.ad.try.login.get.all.accounts",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));
      // No matching account yields an AdLoginResponse with neither a user nor a premature response
      // set.
      if (org.springframework.util.CollectionUtils.isEmpty(users)) {
        alerter.l7error("services.auth.ad.login.domain.controller.username.not.existed", username);
        return new AdLoginResponse();
      }
      startedStep = System.currentTimeMillis();
      LdapUserAccount ldapUserAccount = users.getFirst();
      // Nested group names are merged into the account only when that option is on; the merged
      // account is what resolveUser receives below.
      if (ldapManagementService.isResolveNestedGroupsEnabled()) {
        adUserResolutionService.mergeNestedGroups(ldapUserAccount, ldapManagementService
            .getUserNestedGroupNames(ldapConnection, ldapUserAccount.getDistinguishedName()));
      }
      // Local users are matched case-insensitively on the directory login, and only one flagged as
      // in an active domain is reused; without one, a new AD user is built from the directory
      // data.
      List<User> candidates = userService.getByLoginIgnoreCase(ldapUserAccount.getLoginName());
      alerter.l7info("services.auth.ad.login.domain.user.dump", ldapUserAccount);
      User candidate = null;
      if (!org.springframework.util.CollectionUtils.isEmpty(candidates)) {
        candidate = candidates.stream().filter(u -> Boolean.TRUE.equals(u.getInActiveDomain())).findFirst().orElse(null);
      }
      if (candidate == null) {
        candidate = UserRoleUtils.createADUser(ldapUserAccount);
      } else {
        // When the stored e-mail is non-empty and differs from the directory one, enableTwoFa is
        // invoked for that user and the candidate reloaded by id; an empty stored e-mail never
        // triggers this.
        String adUserEmail = ldapUserAccount.getEmail(), dbUserEmail = candidate.getEmail();
        if (!StringUtils.isEmpty(dbUserEmail) && !dbUserEmail.equals(adUserEmail)) {
          usersService.enableTwoFa(new EnableTwoFaRequest(CollectionUtils.ar(candidate.getId()), false));
          alerter.l7info("services.auth.ad.login.domain.controller.email.changed", dbUserEmail, adUserEmail);
          candidate = userService.getById(candidate.getId());
        }
      }
      logBuilder.append(Lang.get("services.auth.ad.try.login.create.update.user",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));
      // A non-blank directory e-mail already used by another account stops the login with an
      // e-mail-used response; a blank one skips the check.
      boolean isEmailUsed = StringUtils.isNotBlank(ldapUserAccount.getEmail())
          && usersService.isEmailUsed(candidate.getLogin(), ldapUserAccount.getEmail(), candidate.getId());
      if (isEmailUsed) {
        alerter.l7error("services.auth.ad.login.domain.controller.email.not.not.unique",
            ldapUserAccount.getEmail(), candidate.getLogin());
        return new AdLoginResponse().setPrematureLoginResponse(
            LoginResponse.failEmailUsed(ldapUserAccount.getEmail()));
      }
      // The resolved user becomes the login's target, and login then skips its local password
      // check for it.
      User targetUser = adUserResolutionService.resolveUser(ldapUserAccount, activeDomain, candidate);
      logBuilder.append(Lang.get("services.auth.ad.try.login.done",
          RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started)));
      return new AdLoginResponse().setTargetUser(targetUser);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      // Debug timing is prefixed with the domain; the connection is closed on every path after a
      // successful bind, exceptions included.
      if (GlobalSettingsService.isDebugMode() && !logBuilder.isEmpty()) {
        alerter.info(Options.prefixedBy(activeDomain, domainName), logBuilder.toString());
      }
      if (ldapConnection != null) {
        ldapConnection.close();
      }
    }
  }

  @RunAsMasterTenant
  public Authentication autoLogin(User user) {
    // Applies the tenant and account-state gates of login but no password, throttling or
    // configuration checks, returns null on any refusal, and returns the token without installing
    // it. Two-factor users are treated as already past the second step.
    if (user == null) {
      return null;
    }
    String userTenantUuid = getTenantUuid(user);
    if (!MultitenancyInfoService.isEnabled(userTenantUuid)) {
      return null;
    }
    if (!multitenancyInfoService.isAccessible(userTenantUuid)) {
      return null;
    }
    if (user.isDisabled() || user.getDeleted()) {
      return null;
    }
    if (user.isSystemUser()) { // system users can't log in
      return null;
    }
    UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaStatus;
    if (user.getTwoFaInfo().isEnabled()) {
      twoFaStatus = UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN;
    } else {
      twoFaStatus = UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED;
    }
    return ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid, user.getFirstLogin(),
        user.getRole() != null ? gr.reattach(user.getRole()) : null, twoFaStatus);
  }

  @RunAsMasterTenant
  public User getByLogin(String loginName) {
    try {
      // Lookup errors are logged and turned into null, so callers see the same result as for an
      // unknown login.
      return userService.getByLogin(loginName);
    } catch (UserServiceException e) {
      alerter.error(e);
      return null;
    }
  }

  @RunAsMasterTenant
  public String getApplicationPassword(Long id) throws UserServiceException {
    return userService.getApplicationPassword(id);
  }

  /**
   * @return the current logged in user or null if no logged is presented
   */
  @RunAsMasterTenant
  public User getLoggedUser() throws AuthenticationServiceException {
    try {
      // Null covers no authentication, the anonymous principal and a token without user id; a user
      // id whose record is gone throws instead. Any other authentication is cast to
      // AccountInfoSupport, and a failing cast is wrapped like other errors.
      Authentication auth = AuthenticationInfoService.getCurrentAuth();
      if (auth == null) {
        return null;
      }
      if ("anonymousUser".equals(auth.getPrincipal())) {
        return null; // Not logged
      }
      AccountInfoSupport ai = (AccountInfoSupport) auth;
      Long userId = ai.getAccountInfo().getUserId();
      if (userId == null) {
        return null;
      }
      User user = userService.getById(userId);
      if (user == null) {
        // This exception is caught by the enclosing catch and wrapped once more.
        throw new AuthenticationServiceException(Lang.get("services.auth.wrong.user", userId));
      }
      return user;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public boolean isLogged() throws AuthenticationServiceException {
    try {
      // Besides answering, refreshes the current token's permissions from the stored role whenever
      // the user exists and has a role; a user id with no stored user still counts as logged in.
      Authentication auth = AuthenticationInfoService.getCurrentAuth();
      if (auth == null) {
        return false;
      }
      if ("anonymousUser".equals(auth.getPrincipal())) {
        return false; // Not logged
      }
      AccountInfoSupport ai = (AccountInfoSupport) auth;
      Long userId = ai.getAccountInfo().getUserId();
      if (userId == null) {
        return false; // not logged
      }
      User loggedUser = gr.get(User.class, userId);
      if (loggedUser != null && loggedUser.getRole() != null) {
        applyPermissionsToCurrentlyLoggedUser(loggedUser, gr.reattach(loggedUser.getRole()));
        alerter.l7debug("services.auth.apply.permissions.for.loggedin.user", loggedUser.getLogin());
      }
      return true;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public void logout() throws AuthenticationServiceException {
    try {
      // The event and the forced-logout flag are handled before the token is cleared, because
      // isPermissionChanged compares against the still-installed token.
      User userAccount = getLoggedUser();
      if (userAccount != null) {
        alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLogoutEvent(userAccount.getLogin()));
        User user = gr.get(User.class, userAccount.getId());
        if (isPermissionChanged(user)) {
          user.setForcedLogout(true);
          gr.save(user);
        }
      }
      // Clearing happens only when a context exists; passing null sets the current authentication
      // to null.
      if (AuthenticationInfoService.getContext() != null) {
        applySecurityToken(null);
      }
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public void logoutAllUserSessions() throws AuthenticationServiceException {
    try {
      // Logs out the caller first, then expires every registered session, expired ones included,
      // of each principal that is a User; principals of other types are left untouched.
      logout();
      for (Object principal : sessionRegistry.getAllPrincipals()) {
        if (principal instanceof User) {
          UserDetails userDetails = (UserDetails) principal;
          for (SessionInformation information : sessionRegistry.getAllSessions(userDetails, true)) {
            information.expireNow();
          }
        }
      }
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public void removeUsers(String tid) throws AuthenticationServiceException {
    try {
      // All users of the tenant are removed through the user service; any failure is wrapped.
      userService.removeByTenant(tid);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  /**
   * Propose available user login
   */
  @RunAsMasterTenant
  public String proposeUserName(User.TYPE type) throws AuthenticationServiceException {
    try {
      // Takes the next USER identity number, e.g. 42 gives admin42 or guest42; if that login is
      // taken, System.nanoTime() replaces the number. SYSTEM and other types are rejected by
      // constructUserLogin.
      Long identifier = identityService.getNextAndIncrease(ResourceConstants.TYPE.USER);
      String login = constructUserLogin(type, identifier);
      User candidateUser = userService.getByLogin(login);
      if (candidateUser != null) {
        // use a timestamp derived identifier otherwise
        login = constructUserLogin(type, System.nanoTime());
      }
      return login;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public boolean checkUniqueness(CheckUniquenessRequest request) throws AuthenticationServiceException {
    try {
      // LOGIN is unique when nobody holds it or the holder is the edited user. EMAIL treats null
      // or empty as always unique and otherwise accepts no holder or the edited user as sole
      // holder, e.g. two holders give false. Other types give false.
      switch (request.getType()) {
        case LOGIN: {
          User candidateUser = userService.getByLogin(request.getValue());
          return candidateUser == null || candidateUser.getId().equals(request.getUserId());
        }
        case EMAIL: {
          if (request.getValue() == null || request.getValue().isEmpty()) {
            return true; // empty email can be in many
          }
          List<User> users = userService.getByEmail(request.getValue());
          return users == null || users.isEmpty() || (users.size() == 1 && users.getFirst().getId().equals(request.getUserId()));
        }
      }
      return false;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public List<User> collectLocalUsers(final @N String tid) throws AuthenticationServiceException {
    try {
      // A null tid means the caller's own tenant, read before switching to the master system
      // context in which the users are loaded and each role passed through gr.reattach.
      final String targetTid = tid == null ? BasicAccountInfo.create().getTenantIdentifier() : tid;
      return new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          Tenant tenant = gr.getByUuid(Tenant.class, targetTid);
          List<User> users = userService.getAdminGuestSystemUsersByTenant(tenant);
          users.forEach(u -> {
            if (u.getRole() != null) {
              u.setRole(gr.reattach(u.getRole()));
            }
          });
          return (T) users;
        }
      }
          .runAsMasterSystem();
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public void configureDefaultCredentials(String login, String password) throws AuthenticationServiceException {
    // Shortcut with an empty full name and no e-mail.
    configureDefaultCredentials("", login, null, password);
  }

  @RunAsMasterTenant
  public void configureDefaultCredentials(String fullname, String login, @N String email, String password) throws AuthenticationServiceException {
    try {
      // Skipping disabled and system users, any account with a password aborts, and so does a
      // second password-less one; success therefore needs exactly one enabled non-system user,
      // password-less, who must also be an admin. A null email keeps the stored one.
      synchronized (USER_ATTR_CHANGE_LOCK) {
        List<User> userAccounts = gr.getAll(User.class);
        // An empty user table is an error; this method never creates an account.
        if (userAccounts.isEmpty()) {
          throw new AuthenticationServiceException(Lang.get("services.auth.no.users"));
        }
        User foundUser = null;
        for (User user : userAccounts) {
          if (user.isDisabled() || user.isSystemUser()) {
            continue;
          }
          if (user.hasPassword()) {
            throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail"));
          } else {
            if (foundUser == null) {
              foundUser = user;
            } else {// more than one user without the password
              throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail"));
            }
          }
        }
        if (foundUser == null) {
          throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail2"));
        }
        if (foundUser.isAdminUser()) {
          foundUser.setFullName(fullname).setLogin(login)
              .updatePassword(password);
          if (email != null) {
            foundUser.setEmail(email);
          }
          gr.save(foundUser);
        } else {
          throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail3"));
        }
      } // synchronized
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public CanUseDefaultCredentialsResponse canUseDefaultCredentials() throws AuthenticationServiceException {
    try {
      // 1) if AD Integration enabled - then no login at all by default
      List<AdIntegrationState> enabledAdIntegrationStates = collectEnabledAdIntegrationStates();
      // Any enabled tenant with AD integration enabled, master included, turns default login off
      // entirely.
      if (!enabledAdIntegrationStates.isEmpty()) {
        return new CanUseDefaultCredentialsResponse();
      }
      // 2) only possible with exactly one enabled non-system user
      List<User> userAccounts = gr.getAll(User.class);
      if (userAccounts.isEmpty()) {
        throw new AuthenticationServiceException(Lang.get("services.auth.no.users"));
      }
      User foundUser = null;
      boolean defaultLoginPossible = true;
      for (User user : userAccounts) {
        if (user.isDisabled() || user.isSystemUser()) {
          continue;
        }
        if (foundUser == null) {
          foundUser = user;
        } else {// more than one enabled user
          defaultLoginPossible = false;
          break;
        }
      }
      // defaultLogin is filled whenever exactly one enabled non-system user exists, even one with
      // a password, while the user itself is attached only without a password. Example: a single
      // admin with a password gives its login name but no user, so login's auto-login path
      // refuses.
      CanUseDefaultCredentialsResponse response = new CanUseDefaultCredentialsResponse();
      if (defaultLoginPossible && foundUser != null) {
        response.setDefaultLogin(foundUser.getLogin());
        if (!foundUser.hasPassword()) {
          response.setUser(foundUser);
        }
      }
      return response;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public InitiateUserCredentialsResetResponse initiateUserCredentialsReset(InitiateUserCredentialsResetRequest request)
      throws AuthenticationServiceException {
    boolean success = false;
    try {
      // E-mail reset unless the request asks otherwise; the alternative writes the message to
      // forgot_password.txt, a relative path resolved against the process working directory.
      boolean doLocalFileRestore = !request.isResetViaEmail();
      boolean canDoLocalFileRestore = false;
      String genericReason = Lang.get("services.auth.cannot.initiate.reset");
      RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(createCallerId(REQUEST_TYPE.RESET_START, request.getCallerIdentifier()));
      if (!result.isOk()) {
        switch (result.getResult()) {
          case OTHER_IN_PROGRESS:
            return InitiateUserCredentialsResetResponse.failOther(Lang.get("services.auth.failed.in.progress"), false);
          case ATTEMPT_REACHED:
            return InitiateUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
        }
      }
      // Each attempt past the throttler is recorded with the search text before any user is looked
      // up.
      alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetAttemptedEvent(
          request.getCallerIdentifier(), request.getSearchString(), request.isResetViaEmail()));
      // The search text is tried as an e-mail first; more than one match fails, none falls back to
      // a login lookup. Several refusals below share genericReason.
      List<User> userByEmail = userService.getByEmail(request.getSearchString());
      if (userByEmail.size() > 1) {
        alerter.l7warn("services.auth.reset.many.email", request.getSearchString());
        return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
      }
      User targetUser;
      if (userByEmail.size() == 1) {
        targetUser = userByEmail.getFirst();
      } else {
        targetUser = userService.getByLogin(request.getSearchString());
        if (targetUser == null) {
          alerter.l7warn("services.auth.reset.no.user.login", request.getSearchString());
          return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
        }
      }
      // Local restore is possible only for admin users of the master tenant; this value drives
      // both fallbacks below and is reported back to the client.
      canDoLocalFileRestore = targetUser.isAdminUser()
          && MultitenancyInfoService.isMasterTenant(getTenantUuid(targetUser));
      // Missing mail configuration, like a user without e-mail further down, switches to local
      // restore when allowed and otherwise fails as impossible.
      if (request.isResetViaEmail() && !emailService.isConfigured()) {
        if (!canDoLocalFileRestore) {
          alerter.l7warn("services.auth.reset.no.email.conf");
          return InitiateUserCredentialsResetResponse.failImpossible(false);
        } else {
          doLocalFileRestore = true;
        }
      }
      if (targetUser.isDisabled()) {
        alerter.l7warn("services.auth.reset.no.user.disabled", request.getSearchString());
        return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
      }
      if (targetUser.isSystemUser()) {
        alerter.l7warn("services.auth.reset.no.user.system", request.getSearchString());
        return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
      }
      if (request.isResetViaEmail() && !targetUser.hasEmail()) {
        if (!canDoLocalFileRestore) {
          alerter.l7warn("services.auth.reset.no.email", request.getSearchString());
          return InitiateUserCredentialsResetResponse.failImpossible(false);
        } else {
          doLocalFileRestore = true;
        }
      }
      // A request that asked for local restore from the start is refused for anyone but a
      // master-tenant admin.
      if (doLocalFileRestore && !canDoLocalFileRestore) {
        alerter.l7warn("services.auth.reset.no.user.master.admin", request.getSearchString());
        return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
      }
      // 25 letters and digits drawn with SecureRandom; the token and its creation time in epoch
      // milliseconds are stored as the user's settings.
      String randomString = RandomStringUtils.random(25, 0, 0, true, true, null, new SecureRandom());
      DateTime now = DatetimeUtils.getCurrentDatetime();
      userSettingsService.setValues(targetUser, "system.auth.security.string.date", String.valueOf(now.getMillis()),
          "system.auth.security.string.value", randomString);
      // The message quotes the token, 24 and the time now + 24 h; finishUserCredentialsReset
      // applies the same 24-hour window.
      String text = Lang.get("services.auth.reset.email.text",
          randomString, 24, RenderingUtils.prettyDate(now.plusHours(24), LocaleUtils.getTimestampFormat4()));
      // A mail failure falls back to the file when local restore is allowed, and the response then
      // reports OK_LOCAL; otherwise the failure is returned.
      if (doLocalFileRestore) {
        createPasswordResetFile(text);
      } else {
        try {
          SendEmailRequest sendEmailRequest = SendEmailRequest.textEmail(Lang.get("services.auth.reset.email.title"), text);
          sendEmailRequest.setTo(targetUser.getEmail());
          emailService.sendEmail(sendEmailRequest);
        } catch (Throwable t) {
          alerter.error(t);
          if (!canDoLocalFileRestore) {
            alerter.l7warn("services.auth.reset.email.fail", request.getSearchString());
            return InitiateUserCredentialsResetResponse.failOther(genericReason, canDoLocalFileRestore);
          } else {
            doLocalFileRestore = true;
            createPasswordResetFile(text);
          }
        }
      }
      success = true;
      return new InitiateUserCredentialsResetResponse()
          .setResult(doLocalFileRestore ? InitiateUserCredentialsResetResponse.START_RESULT.OK_LOCAL
              : InitiateUserCredentialsResetResponse.START_RESULT.OK_EMAIL)
          .setCanDoLocal(canDoLocalFileRestore);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      requestThrottlingService.finishAttempt(createCallerId(REQUEST_TYPE.RESET_START, request.getCallerIdentifier()), success);
    }
  }

  @RunAsMasterTenant
  public FinishUserCredentialsResetResponse finishUserCredentialsReset(FinishUserCredentialsResetRequest request)
      throws AuthenticationServiceException {
    boolean success = false;
    try {
      RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(createCallerId(REQUEST_TYPE.RESET_FINISH, request.getCallerIdentifier()));
      if (!result.isOk()) {
        switch (result.getResult()) {
          case OTHER_IN_PROGRESS:
            return FinishUserCredentialsResetResponse.failOther(Lang.get("services.auth.failed.in.progress"));
          case ATTEMPT_REACHED:
            return FinishUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
        }
      }
      // An empty token skips the lookup, which also keeps it from matching tokens already cleared
      // to an empty string. The search finds users whose stored reset value equals the token; more
      // than one match is refused as ambiguous.
      List<SettingInfo> settings = StringUtils.isEmpty(request.getToken()) ? new ArrayList<>()
          : userSettingsService.getSettings(
              "system.auth.security.string.value",
              request.getToken());
      if (settings.isEmpty()) {
        String reason = Lang.get("services.auth.security.token.incorrect");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(
            request.getCallerIdentifier(), request.getToken(), false, reason));
        return FinishUserCredentialsResetResponse.failOther(reason);
      } else if (settings.size() != 1) {
        String reason = Lang.get("services.auth.no.security.token.too.many");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(
            request.getCallerIdentifier(), request.getToken(), false, reason));
        return FinishUserCredentialsResetResponse.failOther(reason);
      }
      SettingInfo settingInfo = settings.getFirst();
      User user = userService.getById(settingInfo.getUserId());
      // Read the stored creation date of the token
      String expirationString = userSettingsService.getValue(
          user, "system.auth.security.string.date");
      // The stored creation time is read back in epoch milliseconds. The token stays valid while
      // creation + 24 h is not before now, e.g. created 10:00 on one day, accepted up to 10:00 the
      // next.
      DateTime then = new DateTime(Long.valueOf(expirationString));
      DateTime now = DatetimeUtils.getCurrentDatetime();
      int validHours = 24;
      if (then.plusHours(validHours).isBefore(now)) {
        String reason = Lang.get("services.auth.security.token.expired");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(
            request.getCallerIdentifier(), request.getToken(), false, reason));
        return FinishUserCredentialsResetResponse.failOther(reason);
      }
      // The submitted token string itself is saved as the new password, and a reset file left by
      // local restore is removed.
      user = gr.reattach(user);
      user.updatePassword(request.getToken());
      gr.save(user);
      // remove the reset file if present
      FileUtils.deleteQuietly(new File("forgot_password.txt"));
      alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(
          request.getCallerIdentifier(), user.getLogin(), true, null));
      // The token is cleared after the password save, so it works once; success is set before
      // clearing, so a failure while clearing still counts as a successful attempt.
      success = true;
      // Invalidate the token
      userSettingsService.setValues(user, "system.auth.security.string.value", "");
      return FinishUserCredentialsResetResponse.ok(user.getLogin());
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      requestThrottlingService.finishAttempt(createCallerId(REQUEST_TYPE.RESET_FINISH, request.getCallerIdentifier()), success);
    }
  }

  /**
   * Including the master tenant
   */
  private List<AdIntegrationState> collectEnabledAdIntegrationStates() throws AuthenticationServiceException {
    try {
      // Iterates enabled local tenants plus the master and keeps only those whose integration is
      // enabled.
      Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
      List<AdIntegrationState> results = new ArrayList<AdIntegrationState>(tenants.size());
      for (String tenantId : tenants.keySet()) {
        AdIntegrationState adIntegrationState = collectAdIntegrationState(tenantId);
        if (adIntegrationState.isEnabled()) {
          results.add(adIntegrationState);
        }
      }
      return results;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public AdIntegrationState collectAdIntegrationState(final String tid) throws AuthenticationServiceException {
    try {
      // Null for a disabled tenant. Otherwise settings are read as that tenant's system user;
      // enabled needs both the license property (default false) and the tenant setting (default
      // false), while the other fields are the raw setting strings.
      if (!multitenancyInfoService.getTenantInfo(tid).isEnabled()) {
        return null;
      }
      return new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          final boolean allowADIntegration = licensingService.canDo(
              LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false);
          AdIntegrationState adIntegrationState = new AdIntegrationState()
              .setTid(tid)
              .setEnabled(allowADIntegration &&
                  settingsService.getBooleanValue("system.auth.ad.integration.enabled", false))
              .setDomainName(settingsService.getValue("system.auth.ad.integration.domain.name"))
              .setPreferredDc(settingsService.getValue("system.auth.ad.integration.preferred.dc"))
              .setGroupsMappedToAdmin(settingsService.getValue("system.auth.ad.integration.admin.groups"))
              .setGroupsMappedToGuest(settingsService.getValue("system.auth.ad.integration.guest.groups"));
          return (T) adIntegrationState;
        }
      }.runAsSystem(tid);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public void updateAdIntegrationState(final String tid, final AdIntegrationState adIntegrationState) throws AuthenticationServiceException {
    try {
      new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          // All five keys are written in one call as the tenant's system user; enabled is stored
          // as "true" or "false" for getBooleanValue to read back, and the license is applied only
          // on the read side.
          settingsService.setValues(
              "system.auth.ad.integration.enabled", String.valueOf(adIntegrationState.isEnabled()),
              "system.auth.ad.integration.domain.name", adIntegrationState.getDomainName(),
              "system.auth.ad.integration.preferred.dc", adIntegrationState.getPreferredDc(),
              "system.auth.ad.integration.admin.groups", adIntegrationState.getGroupsMappedToAdmin(),
              "system.auth.ad.integration.guest.groups", adIntegrationState.getGroupsMappedToGuest());
          return null;
        }
      }.runAsSystem(tid);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public CheckAdIntegrationUniquenessResponse checkAdIntegrationUniqueness(String targetTid, AdIntegrationState adIntegrationState)
      throws AuthenticationServiceException {
    try {
      if (!MultitenancyInfoService.isMultitenancyModeEnabled()) { // single tenancy: always unique
        return new CheckAdIntegrationUniquenessResponse().setUnique(true);
      }
      Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
      // Two tenants clash only when both have integration enabled on the same domain, compared
      // case-insensitively, and share any mapped group name. Example: proposed admin [A], guest
      // [B] against another tenant's guest [A] gives unique false and adminGroupsNotUnique true.
      List<String> adminGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToAdmin());
      List<String> guestGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToGuest());
      List<String> allGroups = new ArrayList<>(adminGroups);
      allGroups.addAll(guestGroups);
      boolean unique = true;
      boolean adminGroupsNotUnique = false;
      for (String tenantId : tenants.keySet()) {
        if (tenantId.equals(targetTid)) { // ignore target tenant
          continue;
        }
        AdIntegrationState tenantAdIntegrationState = collectAdIntegrationState(tenantId);
        if (!tenantAdIntegrationState.isEnabled()) {
          continue;
        }
        if (!StringUtils.equalsIgnoreCase(tenantAdIntegrationState.getDomainName(), adIntegrationState.getDomainName())) {
          continue;
        }
        List<String> tenantAdminGroups = LdapManagementService.extractGroupsAsList(tenantAdIntegrationState.getGroupsMappedToAdmin());
        List<String> tenantGuestGroups = LdapManagementService.extractGroupsAsList(tenantAdIntegrationState.getGroupsMappedToGuest());
        List<String> tenantAllGroups = new ArrayList<>(tenantAdminGroups);
        tenantAllGroups.addAll(tenantGuestGroups);
        // The first clash ends the scan, so adminGroupsNotUnique reflects only that tenant.
        if (org.springframework.util.CollectionUtils.containsAny(allGroups, tenantAllGroups)) {
          unique = false;
          adminGroupsNotUnique = org.springframework.util.CollectionUtils.containsAny(adminGroups, tenantAllGroups);
          break;
        }
      }
      return new CheckAdIntegrationUniquenessResponse()
          .setUnique(unique).setAdminGroupsNotUnique(adminGroupsNotUnique);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public String validateAdIntegration(AdIntegrationState adIntegrationState, String username, String password)
      throws AuthenticationServiceException {
    LdapConnection ldapConnection = null;
    try {
      // Returns null on success, else a localised message for the first failed check: reachable
      // server (LDAPS off), bind with the given credentials, non-empty mapping, every mapped group
      // present, the binding user in a mapped group, and no overlap with another tenant.
      String domain = adIntegrationState.getDomainName(), preferredDc = adIntegrationState.getPreferredDc();
      String ldapServer = ldapManagementService.getLdapServer(domain, preferredDc, false);
      if (ldapServer == null) {
        return Lang.get("services.auth.ad.login.domain.controller.not.reachable");
      }
      alerter.l7info("services.auth.ad.validate.start", ldapServer);
      LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService.authenticate(
          new LdapConnectionInfo(ldapServer, domain, username, password, ldapManagementService.getFollowReferralsModeOption()));
      if (ldapAuthenticateResponse.isSuccess()) {
        ldapConnection = ldapAuthenticateResponse.getConnection();
      } else {
        return ldapAuthenticateResponse.getReason();
      }
      List<String> adminGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToAdmin());
      List<String> guestGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToGuest());
      List<String> allGroups = new ArrayList<>(adminGroups);
      allGroups.addAll(guestGroups);
      if (allGroups.isEmpty()) {
        return Lang.get("services.auth.ad.login.mapped.groups.empty");
      }
      // Null means the group query failed, reported separately from groups that are merely absent.
      Set<String> allAdGroups = ldapManagementService.getAllGroups(ldapConnection, allGroups);
      if (allAdGroups == null) {
        return Lang.get("services.auth.ad.login.domain.cannot.get.groups");
      }
      alerter.l7info("services.auth.ad.validate.available.groups", StringUtils.join(allAdGroups.toArray(), ","));
      List<String> notExistingGroups = new ArrayList<>();
      for (String group : allGroups) {
        if (!allAdGroups.contains(group)) {
          notExistingGroups.add(group);
        }
      }
      if (!notExistingGroups.isEmpty()) {
        String notExistingGroupStr = StringUtils.join(notExistingGroups.toArray(), ", ");
        alerter.l7info("services.auth.ad.login.groups.incorrect", notExistingGroupStr);
        return Lang.get("services.auth.ad.login.groups.incorrect", notExistingGroupStr);
      }
      // A mapped primary group returns success at once, skipping the membership and uniqueness
      // checks.
      String userPrimaryGroup = ldapManagementService.getUserPrimaryGroup(ldapConnection);
      if (userPrimaryGroup != null && (adminGroups.contains(userPrimaryGroup) || guestGroups.contains(userPrimaryGroup))) {
        return null;
      }
      Set<String> userGroups = ldapManagementService.getUserGroups(ldapConnection);
      User.TYPE userType = null;
      // Admin groups are tested first, so a user in both kinds counts as admin; only whether a
      // type was found matters here.
      if (org.springframework.util.CollectionUtils.containsAny(userGroups, adminGroups)) {
        userType = User.TYPE.ADMIN;
      } else if (org.springframework.util.CollectionUtils.containsAny(userGroups, guestGroups)) {
        userType = User.TYPE.GUEST;
      }
      if (userType == null) {
        return Lang.get("services.auth.ad.login.user.not.in.allowed.groups");
      }
      CheckAdIntegrationUniquenessResponse response = checkAdIntegrationUniqueness(
          MultitenancyInfoService.getTenantIdentifier(), adIntegrationState);
      if (!response.isUnique()) {
        return Lang.get("services.auth.ad.login.groups.already.used");
      }
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      if (ldapConnection != null) {
        ldapConnection.close();
      }
    }
    return null;
  }

  private AdLoginResponse getLdapAuthenticateError(Map<LdapAuthenticateResponse.RESULT, String> ldapAuthenticateErrorMap) {
    // Precedence: invalid credentials, then unreachable controller, else the reason of the map's
    // first key; only the unreachable case gets its own response type.
    if (ldapAuthenticateErrorMap.containsKey(LdapAuthenticateResponse.RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD)) {
      return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failOther(
          ldapAuthenticateErrorMap.get(LdapAuthenticateResponse.RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD)));
    } else if (ldapAuthenticateErrorMap.containsKey(LdapAuthenticateResponse.RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE)) {
      return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failDomainNotReachable(
          ldapAuthenticateErrorMap.get(LdapAuthenticateResponse.RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE)));
    } else {
      return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failOther(
          ldapAuthenticateErrorMap.get(ldapAuthenticateErrorMap.keySet().iterator().next())));
    }
  }

  private void createPasswordResetFile(String securityString) throws IOException {
    File file = new File("forgot_password.txt");
    // append false replaces any earlier content; finishUserCredentialsReset deletes the same
    // relative path.
    FileUtils.writeStringToFile(file, securityString, StandardCharsets.UTF_8, false);
  }

  private String createCallerId(REQUEST_TYPE requestType, String callerIpAddress) {
    // E.g. LOGIN with caller host1 gives LOGIN_host1; a null caller is concatenated as the text
    // null.
    return requestType.toString() + "_" + callerIpAddress;
  }

  private static void applySecurityToken(Authentication auth) {
    // Only place where this class replaces the current authentication; null clears it.
    AuthenticationInfoService.setCurrentAuth(auth);
  }

  private String constructUserLogin(User.TYPE type, Long identifier) throws AuthenticationServiceException {
    String s;
    // Only ADMIN and GUEST have login prefixes; any other type is rejected.
    switch (type) {
      case ADMIN:
        s = "admin" + identifier;
        break;
      case GUEST:
        s = "guest" + identifier;
        break;
      default:
        throw new AuthenticationServiceException(Lang.get("services.auth.invalid.user.type"));
    }
    return s;
  }

  private String getTenantUuid(final User user) {
    // Runs as master system so any user's tenant can be read; the tenant is reattached inside a
    // read closure before its uuid is taken. No tenant gives "0", and failures are not thrown to
    // the caller.
    return new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        if (user.getTenant() != null) {
          return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
              Tenant tenant = gr.reattach(user.getTenant());
              return (T) tenant.getUuid();
            }
          });
        }
        return (T) "0";
      }
    }.runAsMasterSystemNoException();
  }

  public void sendRandomKeyCodeToEmail(String emailAddress, boolean useLoginTemplate) throws AuthenticationServiceException {
    try {
      String subject = Lang.get("services.auth.login.email.twofa.subject");
      String message;
      // The code is generated for the given address; the login template receives 10 and the other
      // template 30, while isPassCodeValid checks every code with the same 1800000 value.
      String keyCode = TwofaUtils.generatePassCodeForEmail(emailAddress);
      if (useLoginTemplate) {
        message = Lang.get("services.auth.login.email.twofa", keyCode, 10L);
      } else {
        message = Lang.get("services.auth.pass.code.twofa", keyCode, 30L);
      }
      SendEmailRequest smr = new SendEmailRequest().setMessage(message).setSubject(subject).setTo(emailAddress);
      emailService.sendEmail(smr);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public boolean isPassCodeValid(String email, String passCode) throws AuthenticationServiceException {
    try {
      return TwofaUtils.checkPassCodeFromEmail(passCode, email, 1800000L);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public void markEmailVerifiedForLoggedUser(boolean isPrimaryEmail, String email) throws AuthenticationServiceException {
    try {
      // getLoggedUser gives null when nobody is logged in, and that null is passed on to
      // markEmailVerified.
      User loggedUser = getLoggedUser();
      userService.markEmailVerified(loggedUser, isPrimaryEmail, email);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public User getOldestMasterTenantUserWithEmail() throws AuthenticationServiceException {
    try {
      return userService.getOldestMasterTenantUserWithEmail();
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public User getSystemUser() throws AuthenticationServiceException {
    try {
      // The first system-type user the service lists, or null when there is none.
      List<User> users = userService.getByType(User.TYPE.SYSTEM);
      return users != null && !users.isEmpty() ? users.getFirst() : null;
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  @RunAsMasterTenant
  public String getLogin(Long userId) throws AuthenticationServiceException {
    try {
      return userService.getLogin(userId);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
  }

  public LoginResponse loginWithoutTwoFa(User user) throws AuthenticationServiceException {
    // Completes a pending login without the second factor: the checks must pass, then a
    // NOT_REQUIRED token replaces the PENDING one. Unlike login, the user is not saved and no
    // event is raised; configuration is read except for master-tenant users in multitenancy mode,
    // and a read failure throws without a cause.
    assertCanLoginWithoutTwoFa(user);
    DateTime now = DatetimeUtils.getCurrentDatetime();
    Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
    String userTenantUuid = getTenantUuid(user);
    boolean isFirstLogin = user.isFirstLogin();
    boolean isConfigured = true;
    DateTime tokenTimestamp = isFirstLogin ? now : user.getFirstLogin();
    UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid, tokenTimestamp, role,
        UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
    applySecurityToken(token);
    UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
    if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant(userTenantUuid)) {
      ProductConfigurationResponse confResponse;
      try {
        confResponse = new RunAsClosure() {
          @Override
          public <T> T execute() throws Exception {
            return (T) configurationInfoService.getProductConfiguration();
          }
        }.runAsSystem(userTenantUuid);
      } catch (Exception e) {
        throw new AuthenticationServiceException();
      }
      isConfigured = confResponse.areMandatoryConfigured();
    }
    return LoginResponse.success(isFirstLogin, ui, isConfigured);
  }

  private void assertCanLoginWithoutTwoFa(User user) throws AuthenticationServiceException {
    String login = user != null ? user.getLogin() : null;
    // The current authentication must be a user token still PENDING, i.e. after the first login
    // step with two-factor enabled.
    Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
    if (!(currentAuth instanceof UserAuthenticationToken)
        || ((UserAuthenticationToken) currentAuth).getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
      alerter.l7warn("services.auth.2fa.bypass.rejected.not.pending", login);
      throw new AuthenticationServiceException(
          Lang.get("services.auth.2fa.bypass.rejected.not.pending", login));
    }
    TwoFaInfo twoFaInfo = user != null ? user.getTwoFaInfo() : null;
    boolean twoFaEnabled = twoFaInfo != null && Boolean.TRUE.equals(twoFaInfo.isEnabled());
    // With two-factor off this and the next check pass, so only the pending-token check applies.
    if (twoFaEnabled && usersService.isAllStepTwoFaConfigured(user)) { // a secret alone is the set-up under way
      I18nKey reason = Lang.toKey("services.auth.2fa.bypass.rejected.configured", login);
      alerter.l7warn("services.auth.2fa.bypass.rejected.configured", login);
      alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(login, null, reason));
      throw new AuthenticationServiceException(reason.toString());
    }
    // the pending token holds only the pre-two-factor permissions: the user's role decides
    if (twoFaEnabled && !ManageSecurityTokenOperation.collectSecurityTokensFrom(user, getTenantUuid(user), user.getFirstLogin(),
        gr.reattach(user.getRole()), UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED).hasPermission("PERMISSION_MANAGE_USERS")) {
      alerter.l7warn("services.auth.2fa.bypass.rejected.no.permission", login);
      throw new AuthenticationServiceException(
          Lang.get("services.auth.2fa.bypass.rejected.no.permission", login));
    }
  }

  /**
   * Converts the login to UPN form, then for each enabled or disabled domain binds with its stored
   * account and searches by principal name; the first domain returning a user wins. Unreachable
   * domains and failed binds are skipped, and each opened connection is closed before the next.
   */
  private ADDomain getDomainContainLoginName(String loginName) throws AuthenticationServiceException {
    try {
      loginName = userService.getLoginNameWithActiveDirectoryUpnFormat(loginName);
      List<ADDomain> adDomainList = adDomainService.getDomainByStates(Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED));
      for (ADDomain domain : adDomainList) {
        String ldapServer = ldapManagementService.getLdapServer(domain.getDomainName(), domain.getPreferredDc(), domain.isUseLdaps());
        if (ldapServer == null) {
          continue;
        }
        LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService.authenticate(
            new LdapConnectionInfo(ldapServer, domain.getDomainName(), domain.getUserName(), domain.getPassword(),
                ldapManagementService.getFollowReferralsModeOption()));
        if (ldapAuthenticateResponse.isSuccess()) {
          LdapConnection connection = ldapAuthenticateResponse.getConnection();
          try {
            List<LdapUserAccount> users = ldapManagementService.getUsers(
                connection,
                ldapManagementService.getFullUserDataFunction(),
                ldapManagementService.buildStringUserPrincipalNameFilter(loginName, null),
                ldapManagementService.buildFullAttributesForUser());
            if (!users.isEmpty()) {
              return domain;
            }
          } finally {
            if (connection != null) {
              connection.close();
            }
          }
        }
      }
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    }
    // No domain knows the login, so tryAdLogin returns null and login falls back to a local
    // lookup.
    return null;
  }
}
