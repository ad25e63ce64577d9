/*
 * Builds a plain-text expert licensing report from the licensing service's support data, using
 * CRLF line breaks and localized texts. run appends three sections in a fixed order: host info,
 * tenant allocation info and usage info. Each section sits under a header made by wrapHeader, and
 * its body is replaced by the localized not-available text when its data is missing. Units are
 * written through dumpUnit, which resolves protected item ids to display names via
 * dumpProtectedVids. In the usage section, a callback receives licensed units and NAS units
 * grouped by job id, and a job header precedes the units of each positive job id.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectExpertLicensingReport {

    @Autowired
    private LicensingService licensingService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobService jobService;

    /**
     * Any failure while collecting or formatting is wrapped in LicensingServiceException, and no
     * partial report is returned.
     */
    public String run() throws LicensingServiceException {
        try {
            final StringBuilder report = new StringBuilder();
            final SupportData supportData = licensingService.getSupportData();
            final String NA = Lang.get("common.na");
            report.append(wrapHeader("services.licensing.expert.report.host.info.title"));
            final Map<String, UsedHostInfo> hostToInfo = supportData.getLumSupportData().getHostToInfo();
            if (hostToInfo == null)
                report.append(NA + "\r\n\r\n");
            else {
                // A one-element array lets the lambda increment the position. Host units are
                // numbered from 1 in map iteration order, each with its socket count as extra
                // info.
                final int[] i = new int[]{0};
                hostToInfo.values().forEach(it -> dumpUnit(report, ++i[0], it.identifier(), Lang.get("services.licensing.expert.report.host.info", it.socketCount()), NA));
            }

            report.append(wrapHeader("services.licensing.expert.report.tenant.info.title"));
            final Map<String, AllocationInfo> tenantInfo = supportData.getLumSupportData().getTenantAllocationInfo();
            // An empty tenant map is treated like a missing one.
            if (tenantInfo == null || tenantInfo.isEmpty())
                report.append(NA + "\r\n\r\n");
            else
                report.append(new SerializationUtils.PrettyPrintingMap(tenantInfo));

            report.append(wrapHeader("services.licensing.expert.report.usage.info.title"));
            final UsageInfo usageInfo = supportData.getLumSupportData().getUsageInfo();
            if (usageInfo == null)
                report.append(NA + "\r\n\r\n");
            else {
                // Both counters are shared by collect and collectNas, so NAS units and their job
                // headers continue the numbering of the licensed units rather than restarting at
                // 1. Unit numbering here is independent of the host section.
                final int[] unitCounter = new int[]{0};
                final int[] jobCounter = new int[]{0};
                usageInfo.getAllLicensedUnitIdentifiers(new UsageInfo.CollectClosure() {
                    @Override
                    public void collect(Map<Long, Collection<LicensedUnitIdentifier>> map) {
                        for (Map.Entry<Long, Collection<LicensedUnitIdentifier>> entry : map.entrySet()) {
                            // Only positive job ids get a job header; units under zero or negative
                            // ids are listed without one, after whatever header was written before
                            // them.
                            if (entry.getKey() > 0) {
                                final String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }
                            for (LicensedUnitIdentifier lui : entry.getValue())
                                dumpUnit(report, ++unitCounter[0], lui, null, NA);
                        }
                    }

                    @Override
                    public void collectNas(Map<Long, Collection<UsedNasInfo>> map) {
                        for (Map.Entry<Long, Collection<UsedNasInfo>> entry : map.entrySet()) {
                            if (entry.getKey() > 0) {
                                final String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }
                            for (UsedNasInfo uni : entry.getValue())
                                dumpUnit(report, ++unitCounter[0], uni.identifier(), null, NA);
                        }
                    }
                });
            }
            return report.toString();
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Frames the localized job start line, which shows the counter and the job name passed through
     * prettyEmpty, between two separator texts.
     */
    private static void printJobStartsHeader(String jobName, StringBuilder report, final int jobCounter) {
        report.append("\r\n" + Lang.get("services.licensing.expert.report.job.separator.equals") + " " + Lang.get("services.licensing.expert.report.job.starts", jobCounter, RenderingUtils.prettyEmpty(jobName)) + " "
              + Lang.get("services.licensing.expert.report.job.separator.equals") + "\r\n\r\n");
    }

    @NotNull
    private static String wrapHeader(String key) {
        // Produces the separator, the localized title and the separator again, each on its own
        // line.
        final String SEP = Lang.get("services.licensing.expert.report.separator");
        return SEP + "\r\n" + Lang.get(key) + "\r\n" + SEP + "\r\n";
    }

    /**
     * Writes one unit from a localized template filled with position, identifier, resource name,
     * type, protected items and description. Extra info, when given, goes on a new line, and every
     * unit is followed by a blank line.
     */
    private void dumpUnit(StringBuilder report, int position, LicensedUnitIdentifier identifier, @N String additionalInfo, String NA) {
        report.append(Lang.get("services.licensing.expert.report.unit.info", position, identifier.getIdentifier(), identifier.getResourceName(), identifier.getType(), dumpProtectedVids(NA, identifier.getProtectedVids()), identifier.getDescription(), additionalInfo == null ? "" : "\r\n" + additionalInfo) + "\r\n\r\n");
    }

    private StringBuilder dumpProtectedVids(String NA, Set<String> protectedVids) {
        final StringBuilder targetInfo = new StringBuilder();
        // A null or empty set yields an empty builder. With two or more ids, a leading line break
        // puts each entry on its own line, while a single id stays inline.
        if (protectedVids != null && !protectedVids.isEmpty()) {
            if (protectedVids.size() > 1)
                targetInfo.append("\r\n");
            protectedVids.forEach(it -> {
                // An id that resolves to no inventory item is shown with the not-available text
                // instead of a name.
                final Identifiable item = InventoryUtils.get(gr, it);
                final String name = item == null ? NA : item.getDisplayName();
                targetInfo.append(Lang.get("services.licensing.expert.report.target.info", it, name) + "\r\n");
            });
        }
        return targetInfo;
    }

}
