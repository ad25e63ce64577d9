/*
 * Completes the second sign-in step for a user whose current token is still PENDING.
 * loginWithTwoFa first checks that status and the attempt counter. It then checks the code against
 * an e-mailed code, the authenticator secret or the stored backup list. Any TwoFaInfo change is
 * stored through saveTwoFaInfo, and applyTwoFaLoggedStateToCurrentlyLoggedUser swaps the token.
 * The throttling counter is told the outcome in the finally block on every exit, and success turns
 * true only once the full token is in place.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The second sign-in step. After the password step the user holds a token whose two-factor status is PENDING; a
 * valid code (authenticator app or email), or one of the user's backup codes once, replaces it with the full token of
 * the user's role. The first code confirms the set-up: it chooses the method (an e-mailed code also verifies the
 * address) and gives the user backup codes.
 */
@Component
public class LoginWithTwoFaOperation extends AbstractAuthenticationOperation {

  /** Validity of a code sent by email at sign-in: 10 minutes. */
  private static final long EMAIL_CODE_VALIDITY_MS = 600_000L;
  /** Backup codes given at the set-up: ten of eight digits, each signs in once in place of a code. */
  private static final int BACKUP_CODE_COUNT = 10;
  private static final int BACKUP_CODE_DIGITS = 8;

  @Autowired
  private GenericResolver gr;
  @Autowired
  private AuthenticationInfoService authenticationInfoService;
  @Autowired
  private RequestThrottlingService requestThrottlingService;
  /**
   * Injected lazily as a proxy that is resolved on first use; here it only marks the e-mail
   * address verified at the first e-mailed code.
   */
  @Autowired
  @Lazy
  private AuthenticationService authenticationService;
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  public LoginResponse loginWithTwoFa(final LoginWithTwoFaRequest request) throws AuthenticationServiceException {
    // The prefix gives two-factor attempts their own counter, apart from password attempts by the
    // same caller: caller "local" gives the key LOGIN_2FA_local.
    String callerId = "LOGIN_2FA_" + request.getCallerIdentifier();
    boolean success = false;
    try {
      UserAuthenticationToken pending = AuthenticationInfoService.getUserAuthentication();
      // Without a token, or with one already past the second step, there is nothing to confirm, so
      // the code is never looked at.
      if (pending == null || pending.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
        return LoginResponse.failOther(Lang.get("services.auth.2fa.not.pending"));
      }
      RequestThrottlingService.BeginAttemptResponse begin = requestThrottlingService.beginAttempt(callerId);
      // ATTEMPT_REACHED means the caller has used up its attempts and must wait; any other refusal
      // is reported as an attempt still in progress.
      if (!begin.isOk()) {
        return begin.getResult() == RequestThrottlingService.RESULT.ATTEMPT_REACHED
            ? LoginResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"))
            : LoginResponse.failOther(Lang.get("services.auth.failed.in.progress"));
      }
      final Long userId = pending.getAccountInfo().getUserId();
      User user = authenticationInfoService.getUserById(userId);
      if (user == null) {
        return LoginResponse.failOther(Lang.get("services.auth.login.invalid"));
      }
      TwoFaInfo twoFaInfo = user.getTwoFaInfo();
      // A missing code becomes the empty string, which the backup-code check below skips; spaces
      // typed around the code are dropped.
      String code = request.getKeyCode() != null ? request.getKeyCode().trim() : "";
      boolean valid;
      // A user whose stored method is EMAIL is always checked against an e-mailed code, whatever
      // the request flag says; for anyone else the flag chooses between e-mail and authenticator.
      if (request.isEmailCode() || twoFaInfo.getMethodType() == TwoFaInfo.TWO_FA_METHOD_TYPE.EMAIL) {
        // The alternative address is used only for a user already set up with EMAIL; every other
        // case, including the set-up with the method still null, uses the primary address.
        String email = twoFaInfo.getMethodType() == TwoFaInfo.TWO_FA_METHOD_TYPE.EMAIL && user.getAlternativeEmail() != null
            ? user.getAlternativeEmail() : user.getEmail();
        valid = email != null && TwofaUtils.checkPassCodeFromEmail(code, email, EMAIL_CODE_VALIDITY_MS);
      } else {
        // Exact string comparison with the current code derived from the stored secret; without a
        // secret nothing can match.
        valid = twoFaInfo.getSecretKey() != null && code.equals(TwofaUtils.getTotpCode(twoFaInfo.getSecretKey()));
      }
      // Backup codes are tried only after the normal check failed, by exact match against the
      // comma-separated list: with "111,222" stored, the code "22" does not match.
      boolean backupCode = !valid && !code.isEmpty() && twoFaInfo.getBackupCodes() != null
          && Arrays.asList(twoFaInfo.getBackupCodes().split(",")).contains(code);
      // The warning event names the user's login and the reason key; success stays false, so the
      // finally block reports an unsuccessful attempt.
      if (!valid && !backupCode) {
        I18nKey reason = Lang.toKey("services.auth.2fa.invalid.code");
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(user.getLogin(), null, reason));
        return LoginResponse.failOther(reason.toString());
      }
      String backupCodes = null;
      // List.remove drops only the first equal entry: "111,222,333" with code 222 is saved as
      // "111,333", and using the last code saves an empty string.
      if (backupCode) { // a backup code serves once
        List<String> left = new ArrayList<>(Arrays.asList(twoFaInfo.getBackupCodes().split(",")));
        left.remove(code);
        saveTwoFaInfo(twoFaInfo.setBackupCodes(String.join(",", left)));
      } else if (twoFaInfo.getMethodType() == null) { // the first code confirms the authenticator set-up
        backupCodes = TwofaUtils.generateBackupCodes(BACKUP_CODE_COUNT, BACKUP_CODE_DIGITS);
        saveTwoFaInfo(twoFaInfo.setMethodType(request.isEmailCode()
            ? TwoFaInfo.TWO_FA_METHOD_TYPE.EMAIL : TwoFaInfo.TWO_FA_METHOD_TYPE.GOOGLE_AUTHENTICATION).setBackupCodes(backupCodes));
        if (request.isEmailCode()) { // the e-mailed code proves the address
          authenticationService.markEmailVerifiedForLoggedUser(true, user.getEmail());
        }
      }
      // The token is switched before success is set, so an error while building it still counts as
      // an unsuccessful attempt.
      applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
      success = true;
      alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(user.getLogin(), request.getSourceHost()));
      UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
      ui.setName(user.getName());
      // Non-null only on the call that confirmed the set-up; later sign-ins return no backup
      // codes.
      ui.setBackupCodes(backupCodes);
      return LoginResponse.success(false, ui, true);
    } catch (Throwable t) {
      throw new AuthenticationServiceException(t);
    } finally {
      // Runs on every return and throw, so the throttling counter always learns the outcome.
      requestThrottlingService.finishAttempt(callerId, success);
    }
  }

  /**
   * The save runs as the master system account, not under the user's still-pending token.
   */
  private void saveTwoFaInfo(final TwoFaInfo twoFaInfo) throws Exception {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        gr.save(twoFaInfo);
        return null;
      }
    }.runAsMasterSystem();
  }

  /**
   * Replaces the current (pending) token by the user's full token, with the two-factor step done.
   */
  public void applyTwoFaLoggedStateToCurrentlyLoggedUser(User user) {
    // Builds the LOGGED_IN token from the user's role, tenant UUID and first sign-in time, then
    // puts it into the security context through the base class.
    Role role = authenticationInfoService.getRole(user);
    String tenantUuid = authenticationInfoService.getTenantUuid(user);
    UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, tenantUuid,
        user.getFirstLogin(), role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN);
    applySecurityToken(token);
  }
}
