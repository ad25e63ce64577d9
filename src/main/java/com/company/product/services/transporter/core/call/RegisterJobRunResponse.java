/*
 * Returns the load results from registering a job run as one list, which a chained setter can
 * replace.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter @Accessors(chain = true) @Getter @NoArgsConstructor
public class RegisterJobRunResponse {
    private List<LoadResult> list;
}
