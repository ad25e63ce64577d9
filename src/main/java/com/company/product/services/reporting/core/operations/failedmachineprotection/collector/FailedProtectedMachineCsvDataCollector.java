/*
 * Builds the CSV rows of the failed-machine report from the per-hypervisor-type coverage
 * responses. Responses without unprotected-item info are dropped, the rest are taken in ascending
 * weight, and their rows are appended under a single header row. The result is wrapped as CSV
 * source data for the CSV writer.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * CSV rows of the failed-machine report: the column headers, then the failed machines of every
 * hypervisor type in the order of the types' weights.
 */
@Service
public class FailedProtectedMachineCsvDataCollector implements FailedProtectedMachineReportDataCollector {

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    @Override
    public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> failedMachines) {
        List<String[]> rows = new ArrayList<>();
        // Ascending weight means that with weights 2 and 1, the weight-1 type's rows come first.
        failedMachines.values().stream().filter(r -> r.getUnprotectedItemsInfo() != null)
                .sorted(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight)).forEach(response -> {
                    // Only the first kept response supplies the header row; later responses add
                    // only their rows. An empty map, or one whose infos are all null, yields an
                    // empty list with no header.
                    if (rows.isEmpty()) {
                        rows.add(response.getUnprotectedItemsInfo().getHeaders());
                    }
                    rows.addAll(response.getUnprotectedItemsInfo().getRows());
                });
        return new ReportCsvSourceDataDto(rows);
    }
}
