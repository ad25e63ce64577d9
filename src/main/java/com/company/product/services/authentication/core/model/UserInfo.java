package com.company.product.services.authentication.core.model;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the console learns about the signed-in user: identity, permissions, tenant, email and two-factor state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UserInfo {

  private Long id;
  private String login;
  private String name;
  private boolean masterAdmin;
  private boolean admin;
  private String[] permissions;
  private String tenantIdentifier;
  private String email;
  private String alternativeEmail;
  /** milliseconds since the user's first sign-in */
  private Long timeSinceFirstLogin;
  private boolean showChatBubble;
  private User.TYPE userType;

  private Boolean twoFaEnabled;
  private boolean twoFaConfigured;
  private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;
  private TwoFaInfo.TWO_FA_METHOD_TYPE methodType;
  /** the QR code of the authenticator set-up, while the user still sets it up */
  private String qrCode;
  /** the user may sign in without completing the two-factor set-up */
  private boolean canSkipTwoFaConfiguration;
  /** the backup codes (comma-separated), given once when the first code confirms the two-factor set-up */
  private String backupCodes;

  public UserInfo(Long id, String login, boolean masterAdmin, boolean admin, String[] permissions,
      String tenantIdentifier, String email, Long timeSinceFirstLogin) {
    this.id = id;
    this.login = login;
    this.masterAdmin = masterAdmin;
    this.admin = admin;
    this.permissions = permissions;
    this.tenantIdentifier = tenantIdentifier;
    this.email = email;
    this.timeSinceFirstLogin = timeSinceFirstLogin;
  }

  public boolean hasPermission(String permission) {
    if (permissions != null) {
      for (String p : permissions) {
        if (p.equals(permission)) {
          return true;
        }
      }
    }
    return false;
  }
}
