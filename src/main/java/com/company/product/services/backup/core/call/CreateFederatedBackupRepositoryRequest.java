package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Creates a federated repository from existing repositories (its members), or edits the one of
 * the id.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class CreateFederatedBackupRepositoryRequest extends AsyncSupportedRequest {

    private Long id;
    private String name;
    private String description;
    private List<Long> federatedRepositoryMembers;
    private MaintenanceInfo maintenanceInfo;
}
