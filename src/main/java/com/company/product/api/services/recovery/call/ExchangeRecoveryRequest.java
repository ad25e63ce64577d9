package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovery of Exchange items of an open agent session: the item paths (rewritten in place to the
 * mount paths before the recovery runs, so the list is mutable), where they go and how clashes are
 * handled.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ExchangeRecoveryRequest {

    public enum RecoveryType {
        ORIGINAL, CUSTOM, EXPORT
    }

    public enum OverwriteBehaviour {
        RENAME, SKIP, OVERWRITE
    }

    public enum ExportLocation {
        LOCAL, CIFS
    }

    public enum ExportType {
        PST, MSG, EML
    }

    private String sessionUuid;
    private RecoveryType recoveryType;
    private OverwriteBehaviour overwriteBehaviour;
    private ExportLocation exportLocation;
    private ExportType exportType;
    private List<String> paths = new ArrayList<>();
    private String exportPath;
    private String localPath;
    private String targetDatabase;
    private String targetMailbox;
    private String mailboxName;
    private List<String> selectedItemNames = new ArrayList<>();
    @ToString.Exclude
    private CredentialDto credentialDto;
}
