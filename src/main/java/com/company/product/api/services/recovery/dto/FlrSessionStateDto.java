package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * State of a recovery session: its state, the seconds left before it expires unless prolonged and,
 * when opening failed, the reason.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class FlrSessionStateDto {

    private String sessionUuid;
    private ApiConstants.RECOVERY_SESSION_STATE state;
    private Long expiresInSeconds;
    private String reason;
}
