package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One error of a failed job run: its code, reason and the kind of object that failed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobRunErrorInfo {

    private String code;
    private String reason;
    private String objectType;
}
