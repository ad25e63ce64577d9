package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of an extended-info operation: the details of the one item asked for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OlrGetExtendedInfoResultDto {

    private OlrExtendedInfoDto info;
}
