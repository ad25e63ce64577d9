/*
 * Adds an export request to the shared recovery fields, and Lombok generates setters that return
 * this so calls can be chained.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RecoveryExportDto extends RecoveryDto {
    private ExportRequestDto exportRequest;

    /**
     * Returns RecoveryExportDto so a chain can go on to setExportRequest.
     */
    @Override
    public RecoveryExportDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    /**
     * Prints only the export and session requests, so the inherited recovery activity and password
     * IDs do not appear.
     */
    @Override
    public String toString() {
        return "RecoveryExportDto{" + "exportRequest=" + exportRequest + ", sessionRequest=" + sessionRequest + '}';
    }
}
