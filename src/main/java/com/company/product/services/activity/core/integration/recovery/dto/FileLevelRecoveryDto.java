/*
 * Pairs a FileLevelRecoveryRequest with the inherited session request, using Lombok chainable
 * accessors.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileLevelRecoveryDto extends RecoveryDto {
    private FileLevelRecoveryRequest fileLevelRecoveryRequest;

    /**
     * Replaces the Lombok toString. It reads the session request through its getter and puts each
     * field on its own line.
     */
    @Override
    public String toString() {
        return "FileLevelRecoveryDto{" +
                "\nsessionRequestDto=" + getSessionRequest() + "," +
                "\n fileLevelRecoveryRequest=" + fileLevelRecoveryRequest +
                '}';
    }
}
