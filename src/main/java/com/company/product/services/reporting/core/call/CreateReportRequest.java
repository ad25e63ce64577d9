/*
 * Mutable request holding the output file name, output type, templating context and template
 * string needed to produce a report. Each setter returns this so the fields can be set in one
 * chain, and any field left unset stays null.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.util.templating.util.TemplatingContext;

public class CreateReportRequest {

    private String fileName;

    private ReportingConstants.OUTPUT_TYPE outputType;

    /**
     * The context is held by reference: the setter stores the given object and the getter returns
     * that same object.
     */
    private TemplatingContext context;

    private String template;

    public String getFileName() {
        return fileName;
    }

    public CreateReportRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public TemplatingContext getContext() {
        return context;
    }

    public CreateReportRequest setContext(TemplatingContext context) {
        this.context = context;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public CreateReportRequest setTemplate(String template) {
        this.template = template;
        return this;
    }

    @Override
    public String toString() {
        // The two string fields are wrapped in single quotes. The context is printed through its
        // own toString, so this output includes whatever that method produces.
        return "CreateReportRequest{" +
                "fileName='" + fileName + '\'' +
                ", outputType=" + outputType +
                ", context=" + context +
                ", template='" + template + '\'' +
                '}';
    }
}
