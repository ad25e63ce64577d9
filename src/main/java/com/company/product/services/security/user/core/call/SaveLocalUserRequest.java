/*
 * Holds the input for saving a local user as a mutable request whose setters each return this, so
 * callers can fill it in one chained expression. No setter checks its input. Null and empty
 * strings are stored as given, and the two boolean flags stay false until set.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.services.authentication.user.model.TwoFaInfo;

/**
 * Every setter is declared to return SaveLocalUserRequest, so a chain on a subclass instance
 * yields the base type. Subclass-only setters must come first in the chain, or the result must be
 * cast back.
 */
public abstract class SaveLocalUserRequest {
    private String username;
    private String name;
    /**
     * Stored as a plain String; this class neither encodes nor checks it.
     */
    private String password;
    private String email;
    private String description;
    /**
     * Boxed, so null means no role was given rather than a default of zero.
     */
    private Long roleId;
    private String tenantUuid;
    private boolean sendEmail;
    private boolean twoFaEnabled;
    private String alternativeEmail;
    /**
     * Stays null unless setEmailStatus is called, independent of twoFaEnabled.
     */
    private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;

    public String getUsername() {
        return username;
    }

    public SaveLocalUserRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public SaveLocalUserRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SaveLocalUserRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public SaveLocalUserRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SaveLocalUserRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public SaveLocalUserRequest setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public SaveLocalUserRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public SaveLocalUserRequest setSendEmail(final boolean sendEmail) {
        this.sendEmail = sendEmail;
        return this;
    }

    public boolean isTwoFaEnabled() {
        return twoFaEnabled;
    }

    public SaveLocalUserRequest setTwoFaEnabled(boolean twoFaEnabled) {
        this.twoFaEnabled = twoFaEnabled;
        return this;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public SaveLocalUserRequest setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
        return this;
    }

    public TwoFaInfo.TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public SaveLocalUserRequest setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }
}
