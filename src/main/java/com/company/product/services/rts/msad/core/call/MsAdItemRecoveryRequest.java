/*
 * Holds the options for recovering Active Directory items as one mutable request object that
 * extends the generic RecoveryRequest. Each setter stores its argument and returns this, so a
 * caller can build the whole request in one chained expression. Four nested enums limit the
 * recovery mode, the overwrite handling, the location kind and the password handling to fixed sets
 * of values. The class does no validation or defaulting: fields a caller never sets stay null or
 * false.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.io.OutputStream;
import java.util.List;

/**
 * Every setter returns this and not void, so calls can be chained, for example new
 * MsAdItemRecoveryRequest().setSessionUuid(id).setItems(list).
 */
public class MsAdItemRecoveryRequest extends RecoveryRequest {
    public enum RECOVERY_TYPE {
        ORIGINAL, CUSTOM, EXPORT
    }

    public enum OVERWRITE_BEHAVIOUR {
        RENAME, SKIP, OVERWRITE
    }

    public enum LOCATION {
        LOCAL, CIFS
    }

    public enum USER_PASSWORD {
        ORIGINAL, DISABLED, CHANGE
    }

    /**
     * A fresh instance has all reference fields null and both booleans false until the matching
     * setter is called.
     */
    private String sessionUuid;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    /**
     * The list is kept by reference as passed to setItems, with no copy, so later changes to the
     * caller's list show through getItems.
     */
    private List<String> items;
    private CredentialDto credentialDto;
    private String path;
    private String databasePath;
    private USER_PASSWORD userPassword;
    private boolean isDitRecovery;
    private boolean stopADInstance;
    /**
     * The stream is the only field that toString leaves out.
     */
    private OutputStream stream;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public MsAdItemRecoveryRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public MsAdItemRecoveryRequest setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public MsAdItemRecoveryRequest setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public LOCATION getLocation() {
        return location;
    }

    public MsAdItemRecoveryRequest setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    public MsAdItemRecoveryRequest setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public MsAdItemRecoveryRequest setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getPath() {
        return path;
    }

    public MsAdItemRecoveryRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public MsAdItemRecoveryRequest setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
        return this;
    }

    public USER_PASSWORD getUserPassword() {
        return userPassword;
    }

    public MsAdItemRecoveryRequest setUserPassword(USER_PASSWORD userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public MsAdItemRecoveryRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public boolean isDitRecovery() {
        return isDitRecovery;
    }

    /**
     * The setter parameter is named ditRecovery while the field keeps the is prefix, so the
     * assignment needs no this qualifier.
     */
    public MsAdItemRecoveryRequest setDitRecovery(boolean ditRecovery) {
        isDitRecovery = ditRecovery;
        return this;
    }

    public boolean isStopADInstance() {
        return stopADInstance;
    }

    public MsAdItemRecoveryRequest setStopADInstance(boolean stopADInstance) {
        this.stopADInstance = stopADInstance;
        return this;
    }

    @Override
    public String toString() {
        // The output prints every field except the stream, including the credential object through
        // its own toString.
        return "MsAdItemRecoveryRequest{" +
                "sessionUuid='" + sessionUuid + '\'' +
                ", recoveryType=" + recoveryType +
                ", overwriteBehaviour=" + overwriteBehaviour +
                ", location=" + location +
                ", items=" + items +
                ", credentialDto=" + credentialDto +
                ", path='" + path + '\'' +
                ", databasePath='" + databasePath + '\'' +
                ", userPassword=" + userPassword +
                ", isDitRecovery=" + isDitRecovery +
                ", stopADInstance" + stopADInstance +
                "}";
    }
}
