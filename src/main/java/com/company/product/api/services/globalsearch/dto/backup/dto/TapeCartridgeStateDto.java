package com.company.product.api.services.globalsearch.dto.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The state shown with a found backup kept on tape: whether some of its recovery points are
 * incomplete, and why it is locked.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeCartridgeStateDto {

    private boolean incompleteBackups;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
