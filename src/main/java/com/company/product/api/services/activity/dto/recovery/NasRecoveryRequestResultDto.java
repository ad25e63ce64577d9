/*
 * Holds a NAS item recovery so the activity can run again in a new session. It is filled in one of
 * two ways: by Lombok's no-argument constructor and chained setters, or by the constructor taking
 * a NasRecoveryRequest, which copies the request's values field by field. Equality ignores
 * inherited fields.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file share (NAS) item recovery activity, to be run again: the stored request, in a new session.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class NasRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private CommonRecoveryRequest.RecoveryType recoveryType;
    private CommonRecoveryRequest.ExportLocation location;
    private List<String> selectedPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private String pathToTheShare;
    /**
     * Left out of the generated toString, so printing the object does not print the credential.
     */
    @ToString.Exclude
    private CredentialDto credential;
    private String resultingFilename;

    /**
     * Copies eight of the nine fields; type is not read from the request and stays null until its
     * setter is called. A null request fails with a NullPointerException on the first getter call.
     */
    public NasRecoveryRequestResultDto(NasRecoveryRequest request) {
        this.sessionUuid = request.getSessionUuid();
        this.recoveryType = request.getRecoveryType();
        this.location = request.getLocation();
        this.selectedPaths = request.getSelectedPaths();
        this.pathObjects = request.getPathObjects();
        this.pathToTheShare = request.getPathToTheShare();
        this.credential = request.getCredential();
        this.resultingFilename = request.getResultingFilename();
    }
}
