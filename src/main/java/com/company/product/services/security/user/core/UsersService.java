package com.company.product.services.security.user.core;

import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.user.UserDao;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
}
