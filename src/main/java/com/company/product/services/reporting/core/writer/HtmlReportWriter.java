/*
 * Renders a template named by the source data with Thymeleaf. It either returns the HTML text
 * through render, which PdfReportWriter also calls, or writes it as a UTF-8 file in the storage
 * service's temp folder through write. One template engine, set up in the constructor, serves
 * every call.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Writes HTML reports: the data's template (classpath "reporting/templates/NAME.html") rendered
 * with Thymeleaf and the data's context variables.
 */
@Component
public class HtmlReportWriter implements ReportWriter {

    /**
     * A template name such as job-run resolves to reporting/templates/job-run.html on the
     * classpath, through the prefix and suffix set below.
     */
    static final String TEMPLATE_FOLDER = "reporting/templates/";

    private final TemplateEngine engine;

    @Autowired
    private StorageFolderService storageFolderService;

    public HtmlReportWriter() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix(TEMPLATE_FOLDER);
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The resolver is cacheable, so each template is parsed once and reused by later renders.
        resolver.setCacheable(true);
        engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
    }

    /**
     * The report's template rendered with its context.
     */
    public String render(ReportPdfHtmlSourceDataDto html) {
        Context context = new Context();
        // Without a context, the template is processed with no variables.
        if (html.getContext() != null) {
            context.setVariables(html.getContext().getVariables());
        }
        return engine.process(html.getTemplateName(), context);
    }

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.HTML == outputType;
    }

    @Override
    public GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        // Only template data is accepted; CSV rows or null raise ReportingServiceException naming
        // the data's class.
        if (!(data instanceof ReportPdfHtmlSourceDataDto html)) {
            throw new ReportingServiceException("HTML reports need a template, not " + (data == null ? null : data.getClass().getSimpleName()));
        }
        try {
            // Rendering errors, such as a template that cannot be resolved, and file write
            // failures are both wrapped in ReportingServiceException by the catch below.
            String content = render(html);
            File target = new File(storageFolderService.getTempFolder(), fileName + "." + outputType.getExtension());
            FileUtils.writeStringToFile(target, content, StandardCharsets.UTF_8);
            // The returned map holds only the HTML file, under its output type.
            Map<ReportingConstants.OUTPUT_TYPE, File> files = new HashMap<>();
            files.put(outputType, target);
            return new GeneratedReport(files);
        } catch (Exception e) {
            throw new ReportingServiceException(e);
        }
    }
}
