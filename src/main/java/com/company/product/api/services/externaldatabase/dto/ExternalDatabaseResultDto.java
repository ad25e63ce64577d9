package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Outcome of a test or an apply: ok, or the reason why not.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ExternalDatabaseResultDto {

    private boolean ok;
    private String reason;
}
