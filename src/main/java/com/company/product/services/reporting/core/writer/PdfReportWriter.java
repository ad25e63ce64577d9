/*
 * Produces a PDF report from template data in two passes. First, the HTML rendered by
 * HtmlReportWriter is parsed with Jsoup and flattened by toLines into wrapped lines, each tagged
 * bold or regular. Then toPdf writes a minimal PDF by hand, with those lines split into pages. The
 * bytes go to a file in the storage service's temp folder, which is returned under the output
 * type; non-template data and any failure raise ReportingServiceException.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes PDF reports: the report's HTML (as HtmlReportWriter renders it) laid out as text on A4
 * pages: headings in bold, table rows as cells separated by " | ", long lines wrapped. The PDF is
 * written directly (standard Helvetica fonts, Latin-1 text), without images.
 */
@Component
public class PdfReportWriter implements ReportWriter {

    /**
     * A4 in points is 595 by 842. With a 40-point margin and 12-point leading, a page holds (842 -
     * 80) / 12 = 63.5 lines, truncated to 63.
     */
    private static final float PAGE_WIDTH = 595f;
    private static final float PAGE_HEIGHT = 842f;
    private static final float MARGIN = 40f;
    private static final float FONT_SIZE = 9f;
    private static final float LEADING = 12f;
    /**
     * The most characters a line may have before wrap splits it.
     */
    private static final int WRAP = 110;

    @Autowired
    private HtmlReportWriter htmlReportWriter;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.PDF == outputType;
    }

    @Override
    public GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        if (!(data instanceof ReportPdfHtmlSourceDataDto html)) {
            throw new ReportingServiceException("PDF reports need a template, not " + (data == null ? null : data.getClass().getSimpleName()));
        }
        try {
            List<String[]> lines = toLines(Jsoup.parse(htmlReportWriter.render(html)));
            File target = new File(storageFolderService.getTempFolder(), fileName + "." + outputType.getExtension());
            FileUtils.writeByteArrayToFile(target, toPdf(lines));
            Map<ReportingConstants.OUTPUT_TYPE, File> files = new HashMap<>();
            files.put(outputType, target);
            return new GeneratedReport(files);
        } catch (Exception e) {
            throw new ReportingServiceException(e);
        }
    }

    /** Lines of text, each with its font ("B" bold, "R" regular). */
    private static List<String[]> toLines(Document document) {
        List<String[]> lines = new ArrayList<>();
        // Headings, paragraphs, table rows, list items and top-level or nested divs are visited in
        // document order. An element that contains rows but is not itself a row is skipped, so
        // each row is printed once, as its own element.
        for (Element element : document.body().select("h1, h2, h3, h4, p, tr, li, body > div, div > div")) {
            if (!element.select("tr").isEmpty() && !"tr".equals(element.tagName())) {
                continue;
            }
            String text;
            // Bold covers headings and header rows, meaning rows with th cells but no td cells.
            boolean bold = element.tagName().matches("h[1-4]") || (!element.select("th").isEmpty() && element.select("td").isEmpty());
            if ("tr".equals(element.tagName())) {
                List<String> cells = new ArrayList<>();
                for (Element cell : element.select("th, td")) {
                    cells.add(cell.text());
                }
                text = String.join(" | ", cells);
            } else {
                // A non-row element with block children is skipped so its text is not printed
                // twice; that text comes out through the children the selector visits.
                if (!element.children().select("h1, h2, h3, h4, p, table, div").isEmpty()) {
                    continue;
                }
                text = element.text();
            }
            if (text.isBlank()) {
                continue;
            }
            // A blank regular line separates each bold block from what precedes it, except at the
            // very start.
            if (bold && !lines.isEmpty()) {
                lines.add(new String[] {"R", ""});
            }
            for (String part : wrap(text)) {
                lines.add(new String[] {bold ? "B" : "R", part});
            }
        }
        return lines;
    }

    /**
     * Splits at the last space at or before index 110 and trims the remainder. With no usable
     * space it cuts at exactly 110, so a 250-character word gives parts of 110, 110 and 30
     * characters.
     */
    private static List<String> wrap(String text) {
        List<String> parts = new ArrayList<>();
        String rest = text;
        while (rest.length() > WRAP) {
            int cut = rest.lastIndexOf(' ', WRAP);
            if (cut <= 0) {
                cut = WRAP;
            }
            parts.add(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        parts.add(rest);
        return parts;
    }

    private static byte[] toPdf(List<String[]> lines) {
        int perPage = (int) ((PAGE_HEIGHT - 2 * MARGIN) / LEADING);
        List<List<String[]>> pages = new ArrayList<>();
        // At least one page is made, so empty input still yields a one-page PDF with no text.
        for (int i = 0; i < Math.max(1, lines.size()); i += perPage) {
            pages.add(lines.isEmpty() ? List.of() : lines.subList(i, Math.min(lines.size(), i + perPage)));
        }
        // Objects: 1 catalog, 2 pages, 3 regular font, 4 bold font, then a page and its content per page.
        List<byte[]> objects = new ArrayList<>();
        objects.add(latin1("<< /Type /Catalog /Pages 2 0 R >>"));
        StringBuilder kids = new StringBuilder();
        // Page p's page object is 5 + 2p and its content stream is 6 + 2p, so pages 0 and 1 use
        // objects 5, 6 and 7, 8. This matches the order in which objects are added below.
        for (int p = 0; p < pages.size(); p++) {
            kids.append(5 + 2 * p).append(" 0 R ");
        }
        objects.add(latin1("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        objects.add(latin1("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(latin1("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        for (int p = 0; p < pages.size(); p++) {
            StringBuilder content = new StringBuilder("BT\n");
            float y = PAGE_HEIGHT - MARGIN;
            // Text starts at the top-left margin, (40, 802), and TL sets the leading so that each
            // T* moves down 12 points.
            content.append(String.format(java.util.Locale.ROOT, "%.1f %.1f Td\n", MARGIN, y));
            content.append(String.format(java.util.Locale.ROOT, "%.1f TL\n", LEADING));
            String font = null;
            for (String[] line : pages.get(p)) {
                // The font operator is written only when the font changes; F2 is the bold font
                // (object 4) and F1 the regular font (object 3).
                if (!line[0].equals(font)) {
                    font = line[0];
                    content.append("/F").append("B".equals(font) ? 2 : 1).append(' ').append(FONT_SIZE).append(" Tf\n");
                }
                content.append('(').append(escape(line[1])).append(") Tj T*\n");
            }
            content.append("ET\n");
            byte[] stream = latin1(content.toString());
            objects.add(latin1("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) PAGE_WIDTH + " " + (int) PAGE_HEIGHT + "] "
                    + "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * p) + " 0 R >>"));
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.writeBytes(latin1("<< /Length " + stream.length + " >>\nstream\n"));
            s.writeBytes(stream);
            s.writeBytes(latin1("endstream"));
            objects.add(s.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin1("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each object's byte offset is recorded before the object is written, for the
            // cross-reference table.
            offsets.add(out.size());
            out.writeBytes(latin1((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(latin1("\nendobj\n"));
        }
        int xref = out.size();
        // Entry 0 is the free-list head. Each later entry is a fixed 20-byte line giving an
        // object's 10-digit offset, in object order. Size counts entry 0, and startxref points at
        // the xref keyword.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(latin1(table.toString()));
        return out.toByteArray();
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Backslashes and parentheses would end or alter the literal string, so they are
            // escaped. Control characters become spaces, and characters beyond Latin-1 become '?',
            // since the text is written one byte per character.
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\').append(c);
            } else if (c < 32) {
                sb.append(' ');
            } else if (c > 255) {
                sb.append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
