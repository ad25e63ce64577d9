package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Outcome of a volume resize. volumeDown: the volume could not be brought back after the
 * resize.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ResizeRepositoryResponse {

    private boolean success;
    private boolean volumeDown;
    /** failure text */
    private String reason;
}
