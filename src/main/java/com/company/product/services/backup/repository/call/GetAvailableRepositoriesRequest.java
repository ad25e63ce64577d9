/*
 * Holds the options for listing available repositories: whether to skip federated repository
 * members and which fencing filter to apply. These default to false and NONE, and ALL and
 * SKIP_FEDERATED are shared preset instances.
 */
package com.company.product.services.backup.repository.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetAvailableRepositoriesRequest {
    public enum FENCING_FILTER {
        NONE,
        SKIP_ASSIGNED,
        INCLUDE_ASSIGNED_ONLY
    }

    private boolean skipFederatedRepositoryMembers;
    private FENCING_FILTER fencingFilter = FENCING_FILTER.NONE;

    public static GetAvailableRepositoriesRequest ALL = new GetAvailableRepositoriesRequest();
    public static GetAvailableRepositoriesRequest SKIP_FEDERATED = new GetAvailableRepositoriesRequest()
            .setSkipFederatedRepositoryMembers(true);
}
