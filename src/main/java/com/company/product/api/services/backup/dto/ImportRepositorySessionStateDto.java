package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * State of a repository import session. progress is set while refreshing; applied and target
 * counts while the chosen retention action is applied.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ImportRepositorySessionStateDto {

    private ApiConstants.REPOSITORY_IMPORT_STATE state;
    private Long repositoryId;
    private Integer progress;
    private int expiredSavepointCount;
    private int appliedSavepointCount;
    private int targetSavepointCount;
    private String errorMessage;
    private String alertTitle;
    private String alertDescription;
    private ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction;
}
