/*
 * Fills the templating context for the PDF and HTML failed-machine report and names the template
 * that renders it. The context holds a header and the list of coverage responses that have
 * unprotected-item info, in ascending weight. The header carries the localized failed label and
 * the current time in the client's zone. HtmlReportWriter renders this context, and
 * PdfReportWriter lays out the same rendered HTML as text.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Comparator;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * The templating context of the PDF and HTML failed-machine report: its header and, per
 * hypervisor type in the order of the types' weights, the table of its failed machines (values
 * already HTML-escaped).
 */
@Service
public class FailedProtectedMachinePdfHtmlDataCollector implements FailedProtectedMachineReportDataCollector {

    /**
     * HtmlReportWriter resolves this as the classpath template
     * reporting/templates/failed-machine-protection.html.
     */
    private static final String TEMPLATE_FAILED_MACHINE_PROTECTION = "failed-machine-protection";

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> failedMachines) {
        TemplatingContext context = new TemplatingContext();
        // The generation time is taken here, in the client's zone, and formatted with the
        // localized timestamp format, so its text follows the current locale.
        context.putVariable("headerInfo", new HeaderInfoDto().setLine2(Lang.get("service.reporting.failed"))
                .setTimestamp(RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetimeInTz(clientZone), LocaleUtils.getTimestampFormat3())));
        // Responses with null unprotected-item info are dropped rather than shown as empty tables;
        // with weights 2 and 1, the weight-1 type's table comes first.
        context.putVariable("failedMachines", failedMachines.values().stream().filter(r -> r.getUnprotectedItemsInfo() != null)
                .sorted(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight)).toList());
        return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_FAILED_MACHINE_PROTECTION);
    }
}
