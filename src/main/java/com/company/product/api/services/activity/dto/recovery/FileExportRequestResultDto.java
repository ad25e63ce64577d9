package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A recovery activity that exported items to a share, to be run again: the share, the items and the export options.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class FileExportRequestResultDto extends AbstractActivityDetailDto {

    public enum LOCATION {
        CIFS,
        NFS
    }

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private LOCATION location;
    private String boVid;
    private List<String> paths;
    private String path;
    private String advancedOptions;
    private Integer clientTimeOffsetToUtc;
    private List<FileRecoverPathObjects> pathObjects;
    /**
     * Credentials of the share; kept in the session, not sent to the console.
     */
    @lombok.ToString.Exclude
    private transient CredentialDto credentialDto;
}
