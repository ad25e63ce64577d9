package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A download recovery activity, to be run again: the items (paths in the new session), packing, file name encoding and options.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class DownloadRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private List<String> paths;
    private Boolean pack;
    private ApiConstants.HvType hvType;
    private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE backupObjectSourceType;
    private ApiConstants.ACTIVITY_ENCODING encoding;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;
}
