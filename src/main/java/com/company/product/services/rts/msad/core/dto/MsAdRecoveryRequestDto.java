/*
 * Keeps an Active Directory recovery request in a serializable form for events and activity
 * details. The constructor copies each field from the request and maps its enums to the same-named
 * constants here.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Active Directory recovery request as it is kept with its activity (in the events and the
 * activity's details), so that the recovery can be shown and run again. The enums keep the names of
 * the request's own.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class MsAdRecoveryRequestDto {

    /**
     * Each enum must hold every constant name of the request's matching enum, because the
     * constructor converts by name.
     */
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

    private String sessionUuid;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    private List<String> items = new ArrayList<>();
    /**
     * Left out of toString, so printing the DTO never shows the credential.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String path;
    private String databasePath;
    private USER_PASSWORD userPassword;
    private boolean ditRecovery;
    private boolean stopADInstance;

    public MsAdRecoveryRequestDto(MsAdItemRecoveryRequest request) {
        this.sessionUuid = request.getSessionUuid();
        // Conversion by name keeps null as null; a request constant with no same-named constant
        // here makes valueOf throw IllegalArgumentException.
        this.recoveryType = request.getRecoveryType() == null ? null : RECOVERY_TYPE.valueOf(request.getRecoveryType().name());
        this.overwriteBehaviour = request.getOverwriteBehaviour() == null ? null
                : OVERWRITE_BEHAVIOUR.valueOf(request.getOverwriteBehaviour().name());
        this.location = request.getLocation() == null ? null : LOCATION.valueOf(request.getLocation().name());
        // A fresh copy, and an empty list for null, so the kept DTO never has null items and does
        // not follow later changes to the request's list.
        this.items = request.getItems() == null ? new ArrayList<>() : new ArrayList<>(request.getItems());
        this.credentialDto = request.getCredentialDto();
        this.path = request.getPath();
        this.databasePath = request.getDatabasePath();
        this.userPassword = request.getUserPassword() == null ? null : USER_PASSWORD.valueOf(request.getUserPassword().name());
        this.ditRecovery = request.isDitRecovery();
        this.stopADInstance = request.isStopADInstance();
    }
}
