/*
 * Immutable job info read from savepoint metadata; EMPTY, with blank job name and uuid, no
 * template flag and no migration uuid, answers absent or unreadable metadata.
 */
package com.company.product.services.savepoint.processing.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetMetadataInfoResponse {
    public static final GetMetadataInfoResponse EMPTY = new GetMetadataInfoResponse("", "", false, null);

    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;
    private final String migratedByFederatedRepositoryUuid;
}
