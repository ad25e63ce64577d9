package com.company.product.services.reporting.core.integration;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * What the reports need from each hypervisor type (one bean per type, named after it; the
 * "Default" one serves the rest).
 */
public interface ReportingIntegration {

    /**
     * The report block of a job's target storage (repository or tape).
     */
    ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException;

    /**
     * The protection coverage of the type's items.
     */
    List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException;

    /**
     * Adds a machine whose protection failed to the map entry of its hypervisor type.
     */
    void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid,
            String jobName, String error, DateTime started, boolean escapeHtml);

    /**
     * The icon file name of the item.
     */
    String getIconNameFor(String vid);
}
