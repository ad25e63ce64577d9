package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractNumericProgressReportingRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Grows the volumes of an auto-sized repository (Amazon EBS) when its free space runs low.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class AutoResizeRepositoryRequest extends AbstractNumericProgressReportingRequest {

    private BackupRepository backupRepository;
}
