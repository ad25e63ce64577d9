/*
 * Pairs a templating context with the name of the template to render, as a SourceDataDto; the
 * constructor sets both, and Lombok adds getters and chained setters.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.services.util.templating.util.TemplatingContext;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportPdfHtmlSourceDataDto implements SourceDataDto {
    private TemplatingContext context;
    private String templateName;

    public ReportPdfHtmlSourceDataDto(TemplatingContext context, String templateName) {
        this.context = context;
        this.templateName = templateName;
    }
}
