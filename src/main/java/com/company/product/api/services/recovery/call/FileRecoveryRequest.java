package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recover files of a backup to a server through its agent session ({@code sessionUuid}): to their
 * original location or to {@code path}, on the server or on a share ({@code location}, with
 * {@code credentialDto}).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileRecoveryRequest {

    public enum RECOVERY_TYPE {
        ORIGINAL, CUSTOM
    }

    public enum OVERWRITE_BEHAVIOUR {
        RENAME, SKIP, OVERWRITE
    }

    public enum LOCATION {
        LOCAL, CIFS, NFS
    }

    private String sessionUuid;
    private List<String> paths = new ArrayList<>();
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String path;
    private List<FileRecoverPathObjects> pathObjects;
}
