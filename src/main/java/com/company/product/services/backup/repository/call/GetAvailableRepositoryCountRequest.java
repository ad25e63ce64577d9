/*
 * Holds the options for counting available repositories, with the same two settings as the listing
 * request. Here the fencing filter has no INCLUDE_ASSIGNED_ONLY choice.
 */
package com.company.product.services.backup.repository.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetAvailableRepositoryCountRequest {
    public enum FENCING_FILTER {
        NONE,
        SKIP_ASSIGNED
    }

    private boolean skipFederatedRepositoryMembers;
    private FENCING_FILTER fencingFilter = FENCING_FILTER.NONE;

    /**
     * LOCAL_ONLY skips federated members and uses SKIP_ASSIGNED, while SKIP_FEDERATED skips only
     * federated members and keeps fencing at NONE.
     */
    public static GetAvailableRepositoryCountRequest LOCAL_ONLY = new GetAvailableRepositoryCountRequest()
            .setSkipFederatedRepositoryMembers(true)
            .setFencingFilter(FENCING_FILTER.SKIP_ASSIGNED);

    public static GetAvailableRepositoryCountRequest SKIP_FEDERATED = new GetAvailableRepositoryCountRequest()
            .setSkipFederatedRepositoryMembers(true)
            .setFencingFilter(FENCING_FILTER.NONE);
}
