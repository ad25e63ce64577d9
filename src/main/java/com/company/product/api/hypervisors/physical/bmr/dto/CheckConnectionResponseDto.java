package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the remote machine could be signed in to, and why not.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckConnectionResponseDto {
    private boolean success;
    private String errorMessage;
}
