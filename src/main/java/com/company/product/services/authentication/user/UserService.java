package com.company.product.services.authentication.user;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * User accounts, kept in the master tenant's database (a user of another tenant refers to its tenant). Callers run
 * in the master tenant ({@code @RunAsMasterTenant}).
 */
@Service
public class UserService {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private UserDao userDao;

  public User getById(Long id) throws UserServiceException {
    try {
      return id == null ? null : gr.get(User.class, id);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * The user with exactly this login that is not deleted, or null.
   */
  public User getByLogin(String login) throws UserServiceException {
    try {
      if (StringUtils.isEmpty(login)) {
        return null;
      }
      return gr.getMultipleByAttribute(User.class, null, User.LOGIN_FIELD, login).stream()
          .filter(u -> !Boolean.TRUE.equals(u.getDeleted()))
          .findFirst().orElse(null);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * The user a sign-in names: the login as typed, else the same login ignoring case when only one user has it.
   */
  public User getByUsername(String username) throws UserServiceException {
    User user = getByLogin(username);
    if (user == null && username != null) {
      List<User> candidates = getByLoginIgnoreCase(username);
      if (candidates.size() == 1) {
        user = candidates.getFirst();
      }
    }
    return user;
  }

  public List<User> getByLoginIgnoreCase(String login) throws UserServiceException {
    try {
      if (StringUtils.isEmpty(login)) {
        return new ArrayList<>();
      }
      List<User> result = new ArrayList<>();
      for (User u : gr.getAll(User.class)) {
        if (!Boolean.TRUE.equals(u.getDeleted()) && login.equalsIgnoreCase(u.getLogin())) {
          result.add(u);
        }
      }
      return result;
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * Users (not deleted) whose email address is the given one, ignoring case.
   */
  public List<User> getByEmail(String email) throws UserServiceException {
    try {
      List<User> result = new ArrayList<>();
      if (StringUtils.isEmpty(email)) {
        return result;
      }
      for (User u : gr.getAll(User.class)) {
        if (!Boolean.TRUE.equals(u.getDeleted()) && email.equalsIgnoreCase(u.getEmail())) {
          result.add(u);
        }
      }
      return result;
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  public List<User> getByType(User.TYPE type) throws UserServiceException {
    try {
      return gr.getMultipleByAttribute(User.class, null, User.TYPE_FIELD, type);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * Users of the given type belonging to the tenant {@code tid} ("0": the master tenant, whose users have no tenant).
   */
  public List<User> getByTenantAndType(String tid, User.TYPE type) throws UserServiceException {
    try {
      List<User> result = new ArrayList<>();
      for (User u : getByType(type)) {
        if (Objects.equals(tenantUuidOf(u), tid) && !Boolean.TRUE.equals(u.getDeleted())) {
          result.add(u);
        }
      }
      return result;
    } catch (UserServiceException e) {
      throw e;
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * The administrators, guests and the system user of a tenant (null: the master tenant).
   */
  public List<User> getAdminGuestSystemUsersByTenant(Tenant tenant) throws UserServiceException {
    try {
      String tid = tenant != null ? tenant.getUuid() : "0";
      List<User> result = new ArrayList<>();
      for (User.TYPE type : new User.TYPE[]{User.TYPE.ADMIN, User.TYPE.GUEST, User.TYPE.SYSTEM}) {
        result.addAll(getByTenantAndType(tid, type));
      }
      return result;
    } catch (UserServiceException e) {
      throw e;
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  public String getLogin(Long userId) throws UserServiceException {
    try {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() {
          return (T) userDao.getLogin(userId);
        }
      });
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * The application password of a user (used by Active Direct Connect transporters).
   */
  public String getApplicationPassword(Long userId) throws UserServiceException {
    User user = getById(userId);
    return user != null ? user.getActiveDcAppPassword() : null;
  }

  /**
   * Active Directory logins come as "DOMAIN\\user" or "user@domain"; the user principal name form is user@domain.
   */
  public String getLoginNameWithActiveDirectoryUpnFormat(String loginName) {
    if (loginName == null) {
      return null;
    }
    int backslash = loginName.indexOf('\\');
    if (backslash > 0 && loginName.indexOf('@') < 0) {
      return loginName.substring(backslash + 1) + "@" + loginName.substring(0, backslash);
    }
    return loginName;
  }

  /**
   * The master tenant user with an email address who was added first (not deleted, not the system user).
   */
  public User getOldestMasterTenantUserWithEmail() throws UserServiceException {
    try {
      return gr.getAll(User.class).stream()
          .filter(u -> u.hasEmail() && !u.isSystemUser() && !Boolean.TRUE.equals(u.getDeleted()))
          .filter(u -> MultitenancyInfoService.isMasterTenant(tenantUuidOf(u)))
          .min(Comparator.comparing(User::getAdded, Comparator.nullsLast(Comparator.naturalOrder()))
              .thenComparing(User::getId))
          .orElse(null);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * Marks the user's primary or alternative (two-factor) email address as verified and stores it.
   */
  public void markEmailVerified(User user, boolean isPrimaryEmail, String email) throws UserServiceException {
    try {
      User target = gr.reattach(user);
      if (isPrimaryEmail) {
        target.setEmail(email);
      } else {
        target.setAlternativeEmail(email);
      }
      TwoFaInfo twoFaInfo = target.getTwoFaInfo();
      if (twoFaInfo != null) {
        twoFaInfo.setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS.VERIFIED);
      }
      gr.save(target);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * The chat bubble is shown the first {@link User#MAX_CHAT_BUBBLE_DISPLAYED_COUNT} times a user opens the console.
   */
  public boolean showChatBubble(User user) {
    Integer count = user.getChatBubbleDisplayedCount();
    return count == null || count < User.MAX_CHAT_BUBBLE_DISPLAYED_COUNT;
  }

  /**
   * Removes every user of the tenant {@code tid}.
   */
  public void removeByTenant(String tid) throws UserServiceException {
    try {
      Tenant tenant = gr.getByUuid(Tenant.class, tid);
      if (tenant == null) {
        return;
      }
      gr.removeByAttribute(User.class, (Restriction) null, User.TENANT_FIELD, tenant);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  private String tenantUuidOf(User user) {
    if (user.getTenant() == null) {
      return "0";
    }
    Tenant tenant = gr.reattach(user.getTenant());
    return tenant.getUuid();
  }
}
