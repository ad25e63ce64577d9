package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Unlocks password-encrypted recovery points with a stored password (by its id).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ProvidePasswordRequestDto {

    private List<Long> savepointIds;
    private Long passwordId;
}
