/*
 * Builds the CSV form of the protection coverage report from the responses of every reporting
 * integration. collectData(OUTPUT_TYPE) gathers the enabled responses, sorts their item data and
 * orders them by weight, producing one header/rows record per item group plus the combined header
 * list. collectInternal then moves the savepoint, verification and job columns to the end of the
 * header list. It places each record's own columns at a running offset and fills those three end
 * columns through a per-record index map. The result is a table of string rows whose first row
 * holds the headers.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Chosen for CSV output only, as supports shows; the interface's item-count methods get no data
 * from this collector.
 */
@Service
public class ProtectionCoverageCsvDataCollector implements ProtectionCoverageDataCollector {

    @Autowired
    protected StorageFolderService storageFolderService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Joins the lines of a multi-line shared cell into one CSV cell.
     */
    private static final String DELIMITER = ";";

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    /**
     * Any Throwable from the integrations or row building is wrapped, so callers only have to
     * handle ReportingServiceException; clientZone is not used for CSV.
     */
    @Override
    public SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException {
        try {
            return collectInternal(outputType);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * The CSV source data carries no counts, so this returns 0 for any input, as does
     * getTotalItemAmount.
     */
    @Override
    public int getProtectedItemAmount(final SourceDataDto sourceDataDto) {
        return 0;
    }

    @Override
    public int getTotalItemAmount(final SourceDataDto sourceDataDto) {
        return 0;
    }

    /**
     * The same localized strings are used to find the shared headers in each record's own headers
     * and in the combined header list, so the comparisons need exact text equality.
     */
    private ReportCsvSourceDataDto collectInternal(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        final CsvRecordsInfo dataToExport = collectData(outputType);
        final List<String> headers = dataToExport.headers;
        final List<CsvHypervisorRecordsInfo> values = dataToExport.recordInfo;
        final String savepointHeader = Lang.get("service.reporting.pc.savepoint");
        final String verificationHeader = Lang.get("service.reporting.pc.verification");
        final String jobHeader = Lang.get("service.reporting.pc.job");
        // Each response may contribute its own copy of these three headers; removing every copy
        // and appending them once leaves them as the last three columns, whatever the number of
        // records.
        headers.removeIf(header -> header.equals(savepointHeader) || header.equals(verificationHeader) || header.equals(jobHeader));
        headers.add(savepointHeader);
        headers.add(verificationHeader);
        headers.add(jobHeader);
        final List<String[]> rows = new ArrayList<>();
        // Column where the current record's own, non-shared values start in the combined row; it
        // grows by each record's private header count.
        int offset = 0;
        for (CsvHypervisorRecordsInfo headersAndRows: values) {
            // Maps a combined-header index to the index of the same shared header inside this
            // record's rows, e.g. {5->2, 6->3, 7->4} when the record's headers end with savepoint,
            // verification, job and the combined list has 8 columns.
            final Map<Integer, Integer> mappingTable = new HashMap<>();
            final String[] hypervisorHeaders = headersAndRows.headers;
            for (int i = 0; i < hypervisorHeaders.length; i++) {
                String hypervisorHeader = hypervisorHeaders[i];
                if (hypervisorHeader.equals(savepointHeader) ||
                        hypervisorHeader.equals(verificationHeader) ||
                        hypervisorHeader.equals(jobHeader)) {
                    int fullHeadersIndex = headers.indexOf(hypervisorHeader);
                    if (fullHeadersIndex != -1) {
                        mappingTable.put(fullHeadersIndex, i);
                    }
                }
            }

            for (String[] row: headersAndRows.rows) {
                String[] csvRow = toCsvRow(row, headers.size(), offset, mappingTable, headers.indexOf(jobHeader));
                rows.add(csvRow);
            }
            // Example: records with private counts 2 and 3 start at columns 0, 2 and then 5; the
            // columns line up only when this count matches the number of non-shared headers the
            // record put into the combined list.
            offset += headersAndRows.privateHeaderCount;
        }
        // Inserted at index 0 after all data rows are built, so the header row comes first in the
        // output.
        rows.add(0, headers.toArray(new String[0]));

        return new ReportCsvSourceDataDto(rows);
    }

    /**
     * Loops over all integrations and all their responses; each enabled response yields an item
     * record and, when it has parent rows, a parent record, both in weight order.
     */
    private CsvRecordsInfo collectData(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        final Collection<ReportingIntegration> integrations = integrationLocatorService.getIntegrations(ReportingIntegration.class).getIntegrations();
        final List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        for (final ReportingIntegration integration : integrations) {
            final List<CollectProtectionCoverageInfoResponse> collectResponse = integration.collectProtectionCoverageInfo(outputType);
            for (final CollectProtectionCoverageInfoResponse response : collectResponse) {
                if (!response.isEnabled()) {
                    continue;
                }
                ProtectionCoverageCollectorUtils.sortData(response.getProtectedItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getUnprotectedItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getProtectedParentItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getUnprotectedParentItemsInfo());
                responses.add(response);
            }
        }
        // Sorting by weight fixes the left-to-right order of the record column groups in the CSV.
        responses.sort(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight));
        final List<CsvHypervisorRecordsInfo> records = new ArrayList<>();
        final List<String> headers = new ArrayList<>();
        for (final CollectProtectionCoverageInfoResponse response : responses) {
            if (response.isEnabled()) {
                final String[] protectedItemHeaders = response.getProtectedItemsInfo().getHeaders();
                // The unprotected header count, not the protected one, sets how far the offset
                // moves after this record.
                final int privateHeaderCount = response.getUnprotectedItemsInfo().getHeaders().length;
                headers.addAll(Arrays.asList(protectedItemHeaders));
                records.add(new CsvHypervisorRecordsInfo(privateHeaderCount, protectedItemHeaders, response.getAllRows()));
                // CHECKING AVAILABILITY OF PARENT ITEMS
                if (response.getProtectedParentItemsInfo() != null) {
                    final String[] protectedParentItemHeaders = response.getProtectedParentItemsInfo().getHeaders();
                    final int privateParentHeaderCount = (response.getUnprotectedParentItemsInfo() != null) ?
                            response.getUnprotectedParentItemsInfo().getHeaders().length : 0;
                    // Parent headers join the combined list only when the parent group has rows,
                    // so empty parent groups add no columns.
                    if (response.getAllParentRows().size() > 0) {
                        headers.addAll(Arrays.asList(protectedParentItemHeaders));
                        records.add(new CsvHypervisorRecordsInfo(privateParentHeaderCount, protectedParentItemHeaders, response.getAllParentRows()));
                    }
                }
            } else {
                // A record with no headers, no rows and a zero count adds nothing to the output
                // and leaves the offset unchanged.
                records.add(new CsvHypervisorRecordsInfo(0, ArrayUtils.EMPTY_STRING_ARRAY, Collections.emptyList()));
            }
        }

        return new CsvRecordsInfo(headers, records);
    }

    /**
     * Builds one output row of columnCount cells. Cells in the mapped shared columns come from the
     * mapped source index. Other cells take value[i - offset] inside this record's column window.
     * Cells outside that window stay null.
     */
    private String[] toCsvRow(final String[] value, final int columnCount, final int offset, final Map<Integer, Integer> mappingTable, final int showNotProtectedForColumn) {
        final String[] csvRow = new String[columnCount];
        final int sharedColumnCount = mappingTable.size();
        // shared columns come from the mapping table, the others are copied from the row starting at the offset
        for (int i = 0; i < columnCount; i++) {
            Integer hypervisorHeaderIndex = mappingTable.get(i);
            if (hypervisorHeaderIndex == null) {
                // The window excludes the trailing shared values: for a 5-value row with 3 shared
                // columns at offset 2, columns 2 and 3 take value[0] and value[1].
                if (i >= offset && i < value.length + offset - sharedColumnCount) {
                    csvRow[i] = value[i - offset];
                }
            } else {
                // A "-" marks a missing shared value: the job column shows the localized
                // not-protected text and the other shared columns stay empty.
                if ("-".equals(value[hypervisorHeaderIndex])) {
                    csvRow[i] = (i == showNotProtectedForColumn) ? Lang.get("service.reporting.pc.not.protected") : "";
                } else {
                    // StringUtils.split drops empty tokens, so "a\n\nb" becomes "a;b".
                    csvRow[i] = StringUtils.joinWith(DELIMITER, StringUtils.split(value[hypervisorHeaderIndex], "\n"));
                }
            }
        }
        return csvRow;
    }

    /**
     * One column group of the CSV: the group's own header names, its data rows, and how many
     * columns the offset advances past it.
     */
    private class CsvHypervisorRecordsInfo {
        private final int privateHeaderCount;
        private final String[] headers;
        private final List<String[]> rows;

        public CsvHypervisorRecordsInfo(int privateHeaderCount, String[] headers, List<String[]> rows) {
            this.privateHeaderCount = privateHeaderCount;
            this.headers = headers;
            this.rows = rows;
        }
    }

    private class CsvRecordsInfo {
        private final List<String> headers;
        private final List<CsvHypervisorRecordsInfo> recordInfo;

        public CsvRecordsInfo(final List<String> headers, final List<CsvHypervisorRecordsInfo> recordInfo) {
            this.headers = headers;
            this.recordInfo = recordInfo;
        }
    }
}
