package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Microsoft Exchange item recovery request as it is kept with its activity (in the events and the
 * activity's details), so that the recovery can be shown and run again: the mailbox items
 * ({@code paths}, shown by {@code selectedItemNames}) recovered to their mailbox, to another one
 * ({@code targetDatabase}, {@code targetMailbox}), or exported to {@code exportPath} (locally or on a
 * share).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ExchangeRecoveryRequestDto {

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
    private List<String> paths;
    private String exportPath;
    private String localPath;
    private String targetDatabase;
    private String targetMailbox;
    private String mailboxName;
    private List<String> selectedItemNames;
    @ToString.Exclude
    private CredentialDto credentialDto;
}
