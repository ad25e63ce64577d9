package com.company.product.services.licensing.core.model;

import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * How many units of one kind are in use (or allocated) against the limit of a licence. A null
 * limit means unlimited.
 */
@Data
@AllArgsConstructor
public class ProtectedUsageLimitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer used;
    private Integer limit;
    private AllocationInfo.UNIT_TYPE unitType;

    public boolean isExceeded() {
        return limit != null && used != null && used > limit;
    }
}
