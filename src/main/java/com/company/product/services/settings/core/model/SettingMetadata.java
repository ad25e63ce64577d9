/*
 * Describes one setting: its name, default value, password flag, how far remote callers may read
 * or write it, and an optional write rule. Instances are built only through the static factories,
 * which fix the password flag and the access level. canRead and canWrite turn the access level
 * into the yes or no answers that the facades check before each remote read or write.
 */
package com.company.product.services.settings.core.model;

public class SettingMetadata {
    /**
     * R grants reading only, W writing only, RW both and NONE neither; canRead and canWrite test
     * for these exact constants.
     */
    public enum ACCESS {
        NONE, R, W, RW
    }

    private String name;
    private boolean isPassword;
    private Object defaultValue;
    private ACCESS remoteAccess;
    /**
     * Null unless the five-argument factory set it; a null rule means checkWriteRules lets any
     * value through.
     */
    private SettingWriteRule writeRule;

    private SettingMetadata(String name, boolean password, Object defaultValue, ACCESS remoteAccess) {
        // Delegates with a null write rule, so only the last createWithRemote factory produces
        // metadata that carries a rule.
        this(name, password, defaultValue, remoteAccess, null);
    }

    private SettingMetadata(String name, boolean password, Object defaultValue, ACCESS remoteAccess, SettingWriteRule writeRule) {
        this.name = name;
        this.isPassword = password;
        this.defaultValue = defaultValue;
        this.remoteAccess = remoteAccess;
        this.writeRule = writeRule;
    }

    /**
     * The NoRemote factories fix access at NONE, so canRead and canWrite both return false for
     * such settings.
     */
    public static SettingMetadata createPasswordNoRemote(String name, Object defaultValue) {
        return new SettingMetadata(name, true, defaultValue, ACCESS.NONE);
    }
    public static SettingMetadata createNoRemote(String name, Object defaultValue) {
        return new SettingMetadata(name, false, defaultValue, ACCESS.NONE);
    }

    public static SettingMetadata createPasswordWithRemote(String name, Object defaultValue, ACCESS remoteAccess) {
        return new SettingMetadata(name, true, defaultValue, remoteAccess);
    }
    public static SettingMetadata createWithRemote(String name, Object defaultValue, ACCESS remoteAccess) {
        return new SettingMetadata(name, false, defaultValue, remoteAccess);
    }

    public static SettingMetadata createWithRemote(String name, Object defaultValue, ACCESS remoteAccess, SettingWriteRule writeRule) {
        return new SettingMetadata(name, false, defaultValue, remoteAccess, writeRule);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public ACCESS getRemoteAccess() {
        return remoteAccess;
    }

    public SettingWriteRule getWriteRule() {
        return writeRule;
    }

    public boolean canRead() {
        return remoteAccess.equals(ACCESS.R) || remoteAccess.equals(ACCESS.RW);
    }
    public boolean canWrite() {
        return remoteAccess.equals(ACCESS.W) || remoteAccess.equals(ACCESS.RW);
    }
}
