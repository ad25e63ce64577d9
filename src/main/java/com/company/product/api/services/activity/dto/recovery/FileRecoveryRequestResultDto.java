package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A recovery activity that recovered files to a server, to be run again.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class FileRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private FileRecoveryRequest.LOCATION location;
    private FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private FileRecoveryRequest.RECOVERY_TYPE recoveryType;
    private String path;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    /**
     * Credentials of the target share; kept in the session, not sent to the console.
     */
    @lombok.ToString.Exclude
    private transient CredentialDto credentialDto;
}
