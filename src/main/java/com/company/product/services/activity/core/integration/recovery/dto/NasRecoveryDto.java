/*
 * Pairs a NasRecoveryRequest with the inherited session request through Lombok chainable
 * accessors.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NasRecoveryDto extends RecoveryDto {
    private NasRecoveryRequest nasRecoveryRequest;

    /**
     * This hand-written toString reads the session request through its getter and puts each field
     * on its own line.
     */
    @Override
    public String toString() {
        return "NasRecoveryDto{" +
                "\nsessionRequestDto=" + getSessionRequest() + "," +
                "\n nasRecoveryRequest=" + nasRecoveryRequest +
                '}';
    }
}
