/*
 * Builds the template context for the PDF and HTML forms of the protection coverage report.
 * collectData formats the current time in the client's zone for the header, and collectInternal
 * walks every enabled integration response. For each response it adds summary rows, detail
 * sections for the item group and, when present, the parent group, and it also sums the item
 * counts and verification states. The finished ReportProtectionCoverageInfoDto is stored under
 * "protectionCoverage" in a TemplatingContext bound to the protection coverage template.
 * getProtectedItemAmount and getTotalItemAmount later read the counts back from that same
 * variable.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectedHypervisorInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportProtectionCoverageInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

@Service
public class ProtectionCoveragePdfHtmlDataCollector implements ProtectionCoverageDataCollector {

    private final BrandingResolver brandingResolver;

    private final IntegrationLocatorService integrationLocatorService;

    /**
     * Template that renders the context built by collectInternal.
     */
    private static final String TEMPLATE_PROTECTION_COVERAGE = "protection-coverage";

    public ProtectionCoveragePdfHtmlDataCollector(final BrandingResolver brandingResolver,
            final IntegrationLocatorService integrationLocatorService) {
        this.brandingResolver = brandingResolver;
        this.integrationLocatorService = integrationLocatorService;
    }

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF ||
                outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    /**
     * The timestamp is taken once, before any integration is called, and any Throwable is wrapped
     * in ReportingServiceException.
     */
    @Override
    public SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException {
        try {
            final DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            final String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3());

            return collectInternal(reportTimestamp, outputType);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * AtomicInteger only serves as a mutable holder the lambda can set; the result is 0 when the
     * source data holds no coverage DTO.
     */
    @Override
    public int getProtectedItemAmount(final SourceDataDto sourceDataDto) {
        AtomicInteger protectedItemAmount = new AtomicInteger();

        getReportProtectionCoverageInfoDto(sourceDataDto).ifPresent(coverageInfoDto ->
                protectedItemAmount.set(coverageInfoDto.getProtectedItemAmount()));

        return protectedItemAmount.get();
    }

    @Override
    public int getTotalItemAmount(final SourceDataDto sourceDataDto) {
        AtomicInteger totalItemAmount = new AtomicInteger();

        getReportProtectionCoverageInfoDto(sourceDataDto).ifPresent(coverageInfoDto ->
                totalItemAmount.set(coverageInfoDto.getTotalItemAmount()));

        return totalItemAmount.get();
    }

    /**
     * Returns empty for source data of another type, such as CSV data, or when the
     * "protectionCoverage" variable is absent or of another type.
     */
    private Optional<ReportProtectionCoverageInfoDto> getReportProtectionCoverageInfoDto(SourceDataDto sourceDataDto) {
        final boolean isValidSourceData = sourceDataDto instanceof ReportPdfHtmlSourceDataDto;
        if (!isValidSourceData) {
            return Optional.empty();
        }

        final ReportPdfHtmlSourceDataDto pdfHtmlSourceDataDto = (ReportPdfHtmlSourceDataDto) sourceDataDto;
        final Object protectionCoverageObject = pdfHtmlSourceDataDto.getContext().getVariable("protectionCoverage");

        if (protectionCoverageObject instanceof ReportProtectionCoverageInfoDto) {
            return Optional.of((ReportProtectionCoverageInfoDto) protectionCoverageObject);
        }

        return Optional.empty();
    }

    /**
     * Summary rows are appended in response order, two per item group, and the verification row
     * always comes last. Detail entries follow the same order, one per group.
     */
    private ReportPdfHtmlSourceDataDto collectInternal(String reportTimestamp, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException, MalformedURLException {
        HeaderInfoDto headerInfo = new HeaderInfoDto()
                .setIconPos(0)
                .setTimestamp(reportTimestamp)
                .setLine2(Lang.get("service.reporting.pc.name"));

        final ReportProtectionCoverageInfoDto protectionCoverageInfo = new ReportProtectionCoverageInfoDto()
                .setHeaderInfo(headerInfo)
                .setSummaryList(new ArrayList<>())
                .setDetailList(new ArrayList<>());

        int protectedItemAmount = 0;
        int unprotectedItemAmount = 0;
        // Sum of verification counts per state over all enabled responses.
        final Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new HashMap<>();

        final Collection<ReportingIntegration> integrations = integrationLocatorService.getIntegrations(ReportingIntegration.class).getIntegrations();
        for (final ReportingIntegration integration : integrations) {
            final List<CollectProtectionCoverageInfoResponse> responses = integration.collectProtectionCoverageInfo(outputType);
            for (final CollectProtectionCoverageInfoResponse response : responses) {
                if (!response.isEnabled()) {
                    continue;
                }
                // The data is sorted before the DTOs are handed to the detail section, so the
                // rendered tables show sorted rows.
                ProtectionCoverageCollectorUtils.sortData(response.getProtectedItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getUnprotectedItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getProtectedParentItemsInfo());
                ProtectionCoverageCollectorUtils.sortData(response.getUnprotectedParentItemsInfo());

                final String titleSuffix = response.getTitleSuffix();
                List<String[]> summaryList = protectionCoverageInfo.getSummaryList();

                int protectedCount = response.getProtectedItemsInfo().getRows().size();
                int unprotectedCount = response.getUnprotectedItemsInfo().getRows().size();

                // A count of zero, or below, is shown as the localized "none" text instead of a
                // number.
                summaryList.add(new String[] {Lang.get("service.reporting.pc.protected", titleSuffix),
                        (protectedCount <= 0) ? Lang.get("service.reporting.pc.none1") : String.valueOf(protectedCount)});
                summaryList.add(new String[] {Lang.get("service.reporting.pc.unprotected", titleSuffix),
                        (unprotectedCount <= 0) ? Lang.get("service.reporting.pc.none1") : String.valueOf(unprotectedCount)});

                final ProtectedHypervisorInfoDto protectedHypervisorInfo = new ProtectedHypervisorInfoDto();
                // The detail entry is added first and filled afterwards; the list holds the same
                // object, so the later setters still reach the report.
                protectionCoverageInfo.getDetailList().add(protectedHypervisorInfo);

                protectedHypervisorInfo
                        .setProtectedTitle(Lang.get("service.reporting.pc.protected", titleSuffix))
                        .setNoProtectedTitle(Lang.get("service.reporting.pc.none2", titleSuffix))
                        .setProtectedItemsInfo(response.getProtectedItemsInfo())
                        .setUnprotectedTitle(Lang.get("service.reporting.pc.unprotected", titleSuffix))
                        .setNoUnprotectedTitle(Lang.get("service.reporting.pc.none3", titleSuffix))
                        .setUnprotectedItemsInfo(response.getUnprotectedItemsInfo());

                // Only the item group counts go into the totals; parent group counts are shown in
                // the summary but not added here.
                protectedItemAmount += protectedCount;
                unprotectedItemAmount += unprotectedCount;

                // Both parent infos must be present here, and an empty parent group still gets
                // summary rows and a detail section, showing the "none" texts.
                if (response.getProtectedParentItemsInfo() != null && response.getUnprotectedParentItemsInfo() != null) {
                    int protectedParentCount = response.getProtectedParentItemsInfo().getRows().size();
                    int unprotectedParentCount = response.getUnprotectedParentItemsInfo().getRows().size();
                    String parentTitleSuffix = response.getParentTitleSuffix();

                    summaryList.add(new String[] {Lang.get("service.reporting.pc.protected", parentTitleSuffix),
                            (protectedParentCount <= 0) ? Lang.get("service.reporting.pc.none1") : String.valueOf(protectedParentCount)});
                    summaryList.add(new String[] {Lang.get("service.reporting.pc.unprotected", parentTitleSuffix),
                            (unprotectedParentCount <= 0) ? Lang.get("service.reporting.pc.none1") : String.valueOf(unprotectedParentCount)});

                    final ProtectedHypervisorInfoDto protectedHypervisorParentInfo = new ProtectedHypervisorInfoDto();
                    protectionCoverageInfo.getDetailList().add(protectedHypervisorParentInfo);

                    protectedHypervisorParentInfo
                            .setProtectedTitle(Lang.get("service.reporting.pc.protected", parentTitleSuffix))
                            .setNoProtectedTitle(Lang.get("service.reporting.pc.none2", parentTitleSuffix))
                            .setProtectedItemsInfo(response.getProtectedParentItemsInfo())
                            .setUnprotectedTitle(Lang.get("service.reporting.pc.unprotected", parentTitleSuffix))
                            .setNoUnprotectedTitle(Lang.get("service.reporting.pc.none3", parentTitleSuffix))
                            .setUnprotectedItemsInfo(response.getUnprotectedParentItemsInfo());
                }

                // Merges counts per state, e.g. {SUCCEEDED=2} then {SUCCEEDED=3, FAILED=1} give
                // {SUCCEEDED=5, FAILED=1}.
                if (!response.getVerificationStates().isEmpty()) {
                    for (JobExecutionStep.VERIFICATION_STATE state : response.getVerificationStates().keySet()) {
                        Integer counter = verificationStates.get(state);
                        if (counter == null) {
                            counter = 0;
                        }
                        counter += response.getVerificationStates().get(state);
                        verificationStates.put(state, counter);
                    }
                }
            }
        }

        protectionCoverageInfo.getSummaryList()
                .add(new String[]{Lang.get("service.reporting.pc.verification.header"), toVmVerificationLine(verificationStates)});

        protectionCoverageInfo.setProtectedItemAmount(protectedItemAmount);
        // Total = protected + unprotected, e.g. 7 protected and 3 unprotected give 10.
        protectionCoverageInfo.setTotalItemAmount(protectedItemAmount + unprotectedItemAmount);
        protectionCoverageInfo.getHeaderInfo().setLogo(getLogoPath());

        final TemplatingContext context = new TemplatingContext();
        // This variable name is the one getReportProtectionCoverageInfoDto looks up.
        context.putVariable("protectionCoverage", protectionCoverageInfo);

        return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PROTECTION_COVERAGE);
    }

    /**
     * Only SUCCEEDED, FAILED and STOPPED are shown, always in that order and joined with ", "; any
     * other state in the map is left out.
     */
    private String toVmVerificationLine(final Map<JobExecutionStep.VERIFICATION_STATE, Integer> states) {
        final List<String> verificationLines = new ArrayList<>();
        if (states.containsKey(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED)) {
            verificationLines.add(Lang.get("service.reporting.pc.verification.succeeded.line", states.get(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED)));
        }
        if (states.containsKey(JobExecutionStep.VERIFICATION_STATE.FAILED)) {
            verificationLines.add(Lang.get("service.reporting.pc.verification.failed.line", states.get(JobExecutionStep.VERIFICATION_STATE.FAILED)));
        }
        if (states.containsKey(JobExecutionStep.VERIFICATION_STATE.STOPPED)) {
            verificationLines.add(Lang.get("service.reporting.pc.verification.stopped.line", states.get(JobExecutionStep.VERIFICATION_STATE.STOPPED)));
        }
        // "-" when none of the three states was counted, including when no response reported any
        // verification.
        return verificationLines.isEmpty() ? "-" : String.join(", ", verificationLines);
    }

    /**
     * Turns the branding logo's file path into an absolute file URL string for the template; a
     * relative path is resolved against the working directory by File.toURI.
     */
    protected String getLogoPath() throws MalformedURLException {
        final String logoPath = brandingResolver.getSettings().getLogoPath();
        return new File(logoPath).toURI().toURL().toExternalForm();
    }
}
