package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recover items of an item recovery session ({@code sessionUuid}): to their original place, or to a
 * custom one — a share ({@code pathToTheShare} with its {@code credential}) or a download.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class CommonRecoveryRequest {

    public enum RecoveryType {
        ORIGINAL,
        CUSTOM
    }

    public enum ExportLocation {
        LOCAL,
        CIFS,
        NFS
    }

    private String sessionUuid;
    private RecoveryType recoveryType;
    private ExportLocation location;
    private List<String> selectedPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private String pathToTheShare;
    @ToString.Exclude
    private CredentialDto credential;
    /**
     * The name of the file (archive) the items are written to, for a download.
     */
    private String resultingFilename;
}
