/*
 * Adds the recovery-specific parameters to the method, path, port and mount fields of
 * MsAdScriptRequest; every setter returns this, so a whole request can be built in one chain.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.misc.Credential;

import java.util.List;

/**
 * The parameters of the script recovering Active Directory objects ({@code items}): into the original
 * domain, or exported to {@code targetPath} (on the machine or on a share, with {@code credentials}).
 */
public class MsAdRecoveryScriptRequest extends MsAdScriptRequest<MsAdRecoveryScriptRequest> {

    /**
     * These choices are plain strings, so nothing here checks them against a fixed set; whatever
     * text the caller sets is what the request carries.
     */
    private String overwriteBehaviour;
    private String userPassword;
    /**
     * The objects to recover; setItems stores the given list itself, so later changes the caller
     * makes to that list show in the request.
     */
    private List<String> items;
    private String location;
    private String targetPath;
    /**
     * Credentials for a share target; like every setter here, setCredentials accepts null without
     * checks.
     */
    private Credential credentials;

    public String getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public MsAdRecoveryScriptRequest setOverwriteBehaviour(String overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public MsAdRecoveryScriptRequest setUserPassword(String userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    public MsAdRecoveryScriptRequest setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public MsAdRecoveryScriptRequest setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public MsAdRecoveryScriptRequest setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public Credential getCredentials() {
        return credentials;
    }

    public MsAdRecoveryScriptRequest setCredentials(Credential credentials) {
        this.credentials = credentials;
        return this;
    }
}
