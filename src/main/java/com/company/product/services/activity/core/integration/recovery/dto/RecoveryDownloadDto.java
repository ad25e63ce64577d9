/*
 * Holds a download request and hostname alongside the session fields inherited from RecoveryDto,
 * and Lombok generates setters that return this so calls can be chained.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RecoveryDownloadDto extends RecoveryDto {

    private DownloadRequestDto downloadRequest;
    private String hostname;

    /**
     * Narrows the return type so a chain such as setSessionRequest(s).setHostname(h) can still
     * reach this class's setters.
     */
    @Override
    public RecoveryDownloadDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }
}
