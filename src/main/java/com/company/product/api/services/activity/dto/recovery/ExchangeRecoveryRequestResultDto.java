/*
 * Stored settings of an Exchange item recovery so it can be offered again: session, paths,
 * selected items, the target database and mailbox, and export path, location and format. Four
 * nested enums give the choices for recovery kind, overwrite handling, export location and export
 * format.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A Microsoft Exchange item recovery activity, to be run again.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class ExchangeRecoveryRequestResultDto extends AbstractActivityDetailDto {

    /**
     * Three choices; the export fields below sit next to it as separate nullable fields.
     */
    public enum RecoveryType {
        ORIGINAL, CUSTOM, EXPORT
    }

    /**
     * Three choices for an item that already exists at the target.
     */
    public enum OverwriteBehaviour {
        RENAME, SKIP, OVERWRITE
    }

    /**
     * Two choices for where an export goes, alongside the exportPath and localPath strings.
     */
    public enum ExportLocation {
        LOCAL, CIFS
    }

    /**
     * Three file formats for an export.
     */
    public enum ExportType {
        PST, MSG, EML
    }

    /**
     * Every field below is null until set, and nothing in this class ties one field to another, so
     * a reader must not assume, for example, that exportType is set whenever recoveryType is
     * EXPORT.
     */
    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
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
    /**
     * Names shown for the chosen items, apart from their paths.
     */
    private List<String> selectedItemNames;
}
