/*
 * Keeps the settings of a SQL Server recovery so the activity can be repeated: the scope and
 * paths, the location, overwrite and export choices, the target database, the recovery level and a
 * custom instance. The export share's credential is transient, so Java serialization skips it, and
 * the generated toString leaves it out. Setters chain, and equality ignores inherited fields.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A SQL Server object recovery activity, to be run again.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class SqlRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private SqlRecoveryRequest.SCOPE scope;
    private List<String> paths;
    private SqlRecoveryRequest.LOCATION location;
    private SqlRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private SqlRecoveryRequest.EXPORT_TYPE exportType;
    private String exportPath;
    private String targetDatabase;
    private SqlRecoveryRequest.RECOVERY_LEVEL recoveryLevel;
    private String customInstance;
    /**
     * Credentials of the export share; kept in the session, not sent to the console.
     */
    @lombok.ToString.Exclude
    private transient CredentialDto credentialDto;
}
