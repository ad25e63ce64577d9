package com.company.product.api.services.recovery.msad.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recover Active Directory objects ({@code items}) of a backup through its agent session: into the
 * original domain or exported to {@code path}; recovered users get their original password, none, or
 * must change it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MsAdRecoveryRequest {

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
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String path;
    private String databasePath;
    private USER_PASSWORD userPassword;
    /**
     * Recover the whole directory database (NTDS.dit) instead of single objects.
     */
    private boolean ditRecovery;
    /**
     * Stop the Active Directory service while recovering.
     */
    private boolean stopADInstance;
}
