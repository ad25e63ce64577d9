package com.company.product.services.reporting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The job overview report and the protection coverage report generated as PDF, CSV and HTML; an export
 * type no report writer knows gives no file.
 */
class ReportingJobTest {

    private static final String REPORTS = "ReportingManagement";

    @Test
    void generatesOverviewAndCoverageReportsInEachFormat() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String pdf = read(p.rpc(REPORTS, "createOverviewReport", "0", "\"PDF\""), ".pdf");
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("%%EOF"), pdf);
        String html = read(p.rpc(REPORTS, "createOverviewReport", "3600000", "\"HTML\""), ".html");
        assertTrue(html.toLowerCase().contains("<html"), html);
        String overview = p.rpc(REPORTS, "createOverviewReport", "0", "\"CSV\"");
        assertTrue(overview.contains("\"jobCount\":") && read(overview, ".csv").startsWith("Job,Type,Run state"), overview);

        String coverage = p.rpc(REPORTS, "createProtectionCoverageReport2", "0", "\"PDF\"");
        assertTrue(coverage.contains("\"totalItemAmount\":") && coverage.contains("\"protectedItemAmount\":"), coverage);
        assertTrue(read(coverage, ".pdf").startsWith("%PDF-"));
        assertTrue(read(p.rpc(REPORTS, "createProtectionCoverageReport2", "0", "\"CSV\""), ".csv").contains(","));

        // a type no report writer knows gives no file
        assertFalse(p.rpc(REPORTS, "createOverviewReport", "0", "\"DOCX\"").contains("\"report\""));
    }

    /** The report file the answer names (it is written on this machine), as text. */
    private static String read(String answer, String extension) throws Exception {
        Matcher m = Pattern.compile("\"report\":\"([^\"]+)\"").matcher(answer);
        assertTrue(m.find(), answer);
        Path file = Path.of(m.group(1));
        assertTrue(file.toString().endsWith(extension) && Files.size(file) > 0, answer);
        return new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1).replace("\uFEFF", "")
                .replace("\u00EF\u00BB\u00BF", "");
    }
}
