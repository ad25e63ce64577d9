package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether a path exists on the remote machine.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckPathResponseDto {
    private boolean exists;
    private String errorMessage;
}
