/*
 * Writes CSV source data to a file in the storage service's temp folder and returns that file
 * keyed by its output type. Data of any other kind is rejected with ReportingServiceException, and
 * any failure while writing is wrapped in the same exception.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes CSV reports: one record per row, UTF-8, with a byte order mark when the data asks for
 * one (so spreadsheet programs detect the encoding).
 */
@Component
public class CsvReportWriter implements ReportWriter {

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.CSV == outputType;
    }

    @Override
    public GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        // The pattern check also rejects null, which then appears in the message as null.
        if (!(data instanceof ReportCsvSourceDataDto csv)) {
            throw new ReportingServiceException("CSV reports need rows, not " + (data == null ? null : data.getClass().getSimpleName()));
        }
        try {
            File target = new File(storageFolderService.getTempFolder(), fileName + "." + outputType.getExtension());
            // The try block closes both the stream writer and the printer, which flushes the file
            // before it is returned.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8);
                 CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
                // The byte order mark goes straight to the writer before any record, so it becomes
                // the file's first character; written later, it would land inside the data.
                if (csv.isBom()) {
                    out.write('\uFEFF');
                }
                for (String[] row : csv.getRows()) {
                    // The cast passes the row's cells as the record's values. CSVFormat.DEFAULT
                    // separates them with commas, quotes cells where needed and ends each record
                    // with CRLF.
                    printer.printRecord((Object[]) row);
                }
            }
            Map<ReportingConstants.OUTPUT_TYPE, File> files = new HashMap<>();
            files.put(outputType, target);
            return new GeneratedReport(files);
        } catch (Exception e) {
            throw new ReportingServiceException(e);
        }
    }
}
