/*
 * Keeps one Attempts record per caller id in a concurrent map and locks on that record for each
 * read or change. A sign-in calls beginAttempt, which marks the record busy or refuses, then
 * finishAttempt, which clears the mark and counts the outcome; canAttempt only reads. Limits and
 * lockout length are read from settings at each failure, with ids starting LOGIN_2FA_ using the
 * two-factor keys.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Lockout counters for sign-in and credential-reset requests, per caller (request type and address).
 * <p>
 * One attempt per caller runs at a time. After {@code system.auth.max.login.attempt.count} failed attempts in a row
 * (the two-factor step: {@code system.auth.max.login.2fa.attempt.count}) the caller waits
 * {@code system.auth.lockout.timeout} minutes ({@code system.auth.lockout.2fa.timeout}); a success clears the
 * counter. {@code system.auth.use.lockout} switches the lockout off.
 */
@Service
public class RequestThrottlingService implements TenantLifecycleAware {

  /** Caller ids of the two-factor step start with this prefix (AuthenticationService.REQUEST_TYPE.LOGIN_2FA). */
  private static final String TWO_FA_PREFIX = "LOGIN_2FA_";

  /**
   * OTHER_IN_PROGRESS: an earlier beginAttempt for the id is not finished yet; ATTEMPT_REACHED:
   * the id is inside its lockout.
   */
  public enum RESULT {
    OK, OTHER_IN_PROGRESS, ATTEMPT_REACHED
  }

  @Getter
  @AllArgsConstructor
  public static class BeginAttemptResponse {
    private final RESULT result;

    public boolean isOk() {
      return result == RESULT.OK;
    }
  }

  /**
   * The three 2fa fields always repeat the first three, as canAttempt fills both from one record.
   */
  @Getter
  @AllArgsConstructor
  public static class CanAttemptResponse {
    private final boolean possible;
    private final int failedAttempts;
    private final int secondsLeft;
    private final boolean possible2fa;
    private final int failedAttempts2fa;
    private final int secondsLeft2fa;
  }

  /**
   * blockedUntil is in epoch milliseconds and 0 when not blocked; every access holds this record's
   * own monitor.
   */
  private static class Attempts {
    int failed;
    long blockedUntil;
    boolean inProgress;
  }

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  /**
   * Records are added by beginAttempt and removed only when tenantDisable clears the map.
   */
  private final Map<String, Attempts> attempts = new ConcurrentHashMap<>();

  public CanAttemptResponse canAttempt(String callerId) {
    // A plain get that creates no record, so an unknown id reads as possible with zero failures.
    Attempts a = attempts.get(callerId);
    long now = System.currentTimeMillis();
    int failed = 0;
    int secondsLeft = 0;
    boolean possible = true;
    if (a != null) {
      synchronized (a) {
        failed = a.failed;
        if (a.blockedUntil > now) {
          possible = false;
          // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2.
          secondsLeft = (int) ((a.blockedUntil - now + 999) / 1000);
        }
      }
    }
    // the same counter answers for the step the caller id names
    return new CanAttemptResponse(possible, failed, secondsLeft, possible, failed, secondsLeft);
  }

  public BeginAttemptResponse beginAttempt(String callerId) {
    Attempts a = attempts.computeIfAbsent(callerId, k -> new Attempts());
    synchronized (a) {
      // Each OK must be followed by finishAttempt for the same id, because only it clears
      // inProgress; until then every call here gets OTHER_IN_PROGRESS, even during a lockout.
      if (a.inProgress) {
        return new BeginAttemptResponse(RESULT.OTHER_IN_PROGRESS);
      }
      if (useLockout() && a.blockedUntil > System.currentTimeMillis()) {
        return new BeginAttemptResponse(RESULT.ATTEMPT_REACHED);
      }
      a.inProgress = true;
      return new BeginAttemptResponse(RESULT.OK);
    }
  }

  public void finishAttempt(String callerId, boolean success) {
    Attempts a = attempts.get(callerId);
    // An id that never began has no record, and its outcome is dropped.
    if (a == null) {
      return;
    }
    synchronized (a) {
      a.inProgress = false;
      if (success) {
        a.failed = 0;
        a.blockedUntil = 0;
        return;
      }
      // With the defaults, the fifth failure in a row reaches max 5, sets blockedUntil to now + 15
      // * 60000 ms and resets failed to 0, so counting starts over after the wait; a max of 0 or
      // less blocks on the first failure.
      a.failed++;
      boolean twoFa = callerId.startsWith(TWO_FA_PREFIX);
      int max = intSetting(twoFa ? "system.auth.max.login.2fa.attempt.count" : "system.auth.max.login.attempt.count", 5);
      if (useLockout() && a.failed >= max) {
        int minutes = intSetting(twoFa ? "system.auth.lockout.2fa.timeout" : "system.auth.lockout.timeout", 15);
        a.blockedUntil = System.currentTimeMillis() + minutes * 60_000L;
        a.failed = 0;
      }
    }
  }

  @Override
  public void tenantDisable(TenantLifecycleRequest request) {
    if (request.isMasterTenant()) {
      attempts.clear();
    }
  }

  private boolean useLockout() {
    try {
      return settingsService.getBooleanValue("system.auth.use.lockout", true);
    } catch (RuntimeException e) {
      return true;
    }
  }

  private int intSetting(String key, int defaultValue) {
    try {
      Integer value = settingsService.getIntegerValue(key);
      // A missing value and a failing read both give the default.
      return value != null ? value : defaultValue;
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }
}
