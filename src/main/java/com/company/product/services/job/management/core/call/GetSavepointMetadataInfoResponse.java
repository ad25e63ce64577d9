/*
 * Immutable job name, uuid and template flag, set through the constructor for the three final
 * fields.
 */
package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class GetSavepointMetadataInfoResponse {

    /**
     * Shared instance with both strings empty and isTemplate false; all fields are final, so it
     * can be reused.
     */
    public final static GetSavepointMetadataInfoResponse EMPTY = new GetSavepointMetadataInfoResponse("", "", false);

    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;
}
