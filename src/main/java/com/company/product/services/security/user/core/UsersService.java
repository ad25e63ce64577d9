package com.company.product.services.security.user.core;

import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.user.UserDao;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Management of user accounts: two-factor sign-in state and email uniqueness.
 */
@Service
public class UsersService {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private UserDao userDao;

  /**
   * Switches two-factor sign-in on or off for the users; their set-up (secret, QR code, method) is cleared.
   */
  public void enableTwoFa(final EnableTwoFaRequest request) throws GenericServiceException {
    try {
      gr.write(() -> {
        List<User> users = new ArrayList<>();
        if (request.getUserIds() != null) {
          for (Long id : request.getUserIds()) {
            User user = gr.get(User.class, id);
            if (user != null) {
              users.add(user);
            }
          }
        }
        if (!users.isEmpty()) {
          userDao.setTwoFaState(users, request.isEnable());
        }
      });
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  public int countTwoFaEnabled() throws GenericServiceException {
    try {
      return gr.getInstanceCount(User.class, Restriction.withAlias("twoFaInfo"), User.TWO_FA_ENABLED_FIELD, Boolean.TRUE);
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * The user has a secret and has chosen the method (an email method also needs a verified address).
   */
  public boolean isAllStepTwoFaConfigured(User user) {
    TwoFaInfo twoFaInfo = user.getTwoFaInfo();
    if (twoFaInfo == null || !twoFaInfo.isTwoFaConfigured() || twoFaInfo.getMethodType() == null) {
      return false;
    }
    return twoFaInfo.getMethodType() != TwoFaInfo.TWO_FA_METHOD_TYPE.EMAIL
        || twoFaInfo.getEmailStatus() == TwoFaInfo.TWO_FA_EMAIL_STATUS.VERIFIED;
  }

  /**
   * Starts the user's two-factor set-up: a new secret and its QR code; the method is chosen again.
   */
  public void updateTwoFaConfigToInitialState(User user) throws GenericServiceException {
    try {
      User target = gr.reattach(user);
      TwoFaInfo twoFaInfo = target.getTwoFaInfo();
      Map<String, String> qr = TwofaUtils.generateQrCode(
          StringUtils.defaultIfEmpty(target.getEmail(), target.getLogin()), target.getLogin());
      twoFaInfo.setSecretKey(qr.get(TwofaUtils.SECRET_KEY))
          .setQrCode(qr.get(TwofaUtils.QR_CODE))
          .setBackupCodes(null)
          .setMethodType(null)
          .setEmailStatus(null);
      gr.save(twoFaInfo);
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * Is the email address used by another user (other login and id), ignoring case?
   */
  public boolean isEmailUsed(String login, String email, Long userId) throws GenericServiceException {
    try {
      if (StringUtils.isBlank(email)) {
        return false;
      }
      for (User u : gr.getAll(User.class)) {
        if (Boolean.TRUE.equals(u.getDeleted()) || u.getId().equals(userId) || StringUtils.equals(u.getLogin(), login)) {
          continue;
        }
        if (email.equalsIgnoreCase(u.getEmail())) {
          return true;
        }
      }
      return false;
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * The users of the tenant {@code tid} (a master tenant user has no tenant set), without the system user and deleted users.
   */
  public List<User> getUsers(String tid) throws GenericServiceException {
    try {
      return gr.getAll(User.class).stream().filter(u -> !Boolean.TRUE.equals(u.getDeleted()) && !u.isSystemUser()
          && StringUtils.equals(u.getTenant() == null ? null : gr.reattach(u.getTenant()).getUuid(),
              MultitenancyInfoService.isMasterTenant(tid) ? null : tid)).collect(Collectors.toList());
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * Creates (no id) or edits a local user of the tenant {@code tid}; the login and the email address are unique.
   */
  public User saveUser(UserDto dto, String tid) throws GenericServiceException {
    try {
      User user = dto.getId() == null ? null : gr.get(User.class, dto.getId());
      for (User u : gr.getAll(User.class)) {
        if (!Boolean.TRUE.equals(u.getDeleted()) && !u.getId().equals(dto.getId()) && StringUtils.equalsIgnoreCase(u.getLogin(), dto.getLogin())) {
          throw new GenericServiceException(Lang.get("services.user.login.exists", dto.getLogin()));
        }
      }
      if (StringUtils.isBlank(dto.getLogin()) || (dto.getId() != null && user == null)) {
        throw new GenericServiceException(Lang.get("common.no.item"));
      }
      if (isEmailUsed(dto.getLogin(), dto.getEmail(), dto.getId())) {
        throw new GenericServiceException(Lang.get("services.user.email.used", dto.getEmail()));
      }
      DateTime now = DateTime.now();
      if (user == null) {
        user = new User(UserRoleUtils.createUserSalt()).setType(User.TYPE.NORMAL).setDeleted(false).setInActiveDomain(false)
            .setFirstLogin(true).setLoggedInCount(0).setAdded(now).setTwoFaInfo(new TwoFaInfo().setEnabled(false))
            .setTenant(MultitenancyInfoService.isMasterTenant(tid) ? null : gr.getByUuid(Tenant.class, tid));
      }
      Role role = dto.getRoleId() != null ? gr.get(Role.class, dto.getRoleId()) : null;
      user.setLogin(dto.getLogin()).setFullName(StringUtils.defaultString(dto.getFullName())).setEmail(dto.getEmail())
          .setDescription(dto.getDescription()).setRole(role).setAdministrator(role != null && Boolean.TRUE.equals(role.getAdministrator()))
          .setState(dto.isDisabled() ? User.STATE.DISABLED : User.STATE.ENABLED).setDisabled(dto.isDisabled()).setUpdated(now);
      if (StringUtils.isNotEmpty(dto.getPassword())) {
        user.updatePassword(dto.getPassword());
      }
      return gr.save(user);
    } catch (GenericServiceException e) {
      throw e;
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * Enables or disables the users (a disabled user is refused at sign-in).
   */
  public void enableUsers(boolean enable, Long... ids) throws GenericServiceException {
    try {
      List<User> users = gr.get(User.class, ids);
      UserRoleUtils.setUserEnabledState(users, enable);
      gr.save(users);
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }

  /**
   * Marks the users deleted (they keep their row for the events that name them).
   */
  public void removeUsers(Long... ids) throws GenericServiceException {
    try {
      List<User> users = gr.get(User.class, ids);
      UserRoleUtils.markDeletedUsers(users, true);
      gr.save(users);
    } catch (Throwable t) {
      throw new GenericServiceException(t);
    }
  }
}
