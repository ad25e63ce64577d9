/*
 * Produces job run reports and provides helpers that turn run data into localized display strings.
 * run sends a null or Group target to the group variant of create, and any other target to the job
 * variant, which also receives the job execution id. Both variants pass the request to every
 * collector strategy bean that supports the output type and return the last response, or null when
 * none supports it. The public helpers build text through Lang message keys, using "-", an
 * unlimited text or a no-data text for zero or empty input. Several keys are prefixed with the
 * lowercase hypervisor type so each hypervisor can have its own wording.
 */
package com.company.product.services.reporting.core.operations.jobrun;

import com.company.product.api.constants.ApiConstants.HvType;
import com.company.product.api.constants.ApiConstants.JOB_OBJECT_STATE;
import com.company.product.api.constants.ApiConstants.JOB_TYPE;
import com.company.product.api.constants.ApiConstants.TRANSPORTER_MODE;
import com.company.product.api.constants.ApiConstants.VM_VERIFICATION_STATE;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.collector.JobRunReportDataCollector;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component()
public class CreateJobReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Bean name to collector, filled once in init with singleton beans only, because both flags
     * are false.
     */
    private Map<String, JobRunReportDataCollector> collectorStrategyBeans;

    @PostConstruct
    public void init() throws Exception {
        collectorStrategyBeans = applicationContext.getBeansOfType(JobRunReportDataCollector.class, false, false);
    }

    public CreateJobReportResponse run(final CreateJobRunReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.report.request", new Object[]{request});
        CreateJobReportResponse response;
        // Casting null to Group is legal, so a request without a target takes the group path with
        // a null group. The group parameter there is annotated @N.
        if (request.getTarget() == null || request.getTarget() instanceof Group) {
            // The request's disable-HTML-in-title flag is passed as the sendToMail argument.
            response = create((Group) request.getTarget(), request.getClientZone(), request.getOutputType(), request.getStartDate(),
                    request.getFinishDate(), request.isDisableHtmlInTitle());
        } else {
            response = create((Job) request.getTarget(), request.getClientZone(), request.getOutputType(), request.getJobExecutionId(),
                    request.getStartDate(), request.getFinishDate(), request.isDisableHtmlInTitle());
        }
        return response;
    }

    /**
     * Every strategy that supports the output type is called, and later results overwrite earlier
     * ones. The result is null if none supports the type.
     */
    private CreateJobReportResponse create(final Job job, DateTimeZone clientZone, OUTPUT_TYPE outputType, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            CreateJobReportResponse reportResponse = null;
            for (JobRunReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    reportResponse = strategy.create(job, clientZone, outputType, jobExecutionId, startDate, finishDate, sendToMail);
                }
            }
            return reportResponse;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private CreateJobReportResponse create(@N final Group group, DateTimeZone clientZone, OUTPUT_TYPE outputType, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            CreateJobReportResponse reportResponse = null;
            for (JobRunReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    reportResponse = strategy.create(group, clientZone, outputType, startDate, finishDate, sendToMail);
                }
            }
            return reportResponse;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * The text is "-" only when both values are zero; if just one is zero, both are still
     * formatted. Both arguments must be non-null because the comparison unboxes them.
     */
    public String getTransferredAndAvgSpeedStr(Long transferredData, Long averageSpeed) {
        if (transferredData == 0 && averageSpeed == 0) {
            return "-";
        }

        // The average speed is a bytes-per-second value formatted by prettySpeedToBiPSFromBytePS.
        String transferredStr = RenderingUtils.prettyBytes(Lang.get("service.reporting.transferred.pattern"), transferredData);
        String avgSpeedStr = RenderingUtils.prettySpeedToBiPSFromBytePS(Lang.get("service.reporting.speed.pattern"), averageSpeed);
        return Lang.get("service.reporting.transferred.and.average.speed.pattern", new Object[]{transferredStr, avgSpeedStr});
    }
    
    /**
     * A zero duration renders as "-", and a null one throws on unboxing.
     */
    public String getDurationStr(Long duration) {
        if (duration == 0) {
            return "-";
        }
        return RenderingUtils.prettyDuration(duration);
    }

    /**
     * Zero means no limit and renders the unlimited text; other values go through prettyBiPS.
     */
    public String getBandwidthLimitStr(Long bandwidthLimit) {
        if (bandwidthLimit == 0) {
            return Lang.get("service.reporting.unlimited");
        }
        return RenderingUtils.prettyBiPS(bandwidthLimit);
    }

    /**
     * Localized mode names are joined with the separator and then followed by the mode suffix.
     * Example: [SAN, LAN] gives san text, separator, lan text, mode text. A null or empty array
     * gives the no-data text, and any mode other than SAN, HOT_ADD or LAN throws
     * FeatureNotSupportedException.
     */
    public String getTransportModesStr(final TRANSPORTER_MODE[] transporterModes) {
        String transporterModesStr = "";
        if (transporterModes != null) {
            for (TRANSPORTER_MODE transporterMode : transporterModes) {
                final String s;
                switch (transporterMode) {
                    case SAN -> s = Lang.get("service.reporting.tm.san");
                    case HOT_ADD -> s = Lang.get("service.reporting.tm.hot.add");
                    case LAN -> s = Lang.get("service.reporting.tm.lan");
                    default -> throw new FeatureNotSupportedException("Unsupported transporter mode: " + transporterMode);
                }
                String transporterModeStr = s;

                // The separator goes only before the second and later names.
                if (!StringUtils.isEmpty(transporterModesStr)) {
                    transporterModesStr += Lang.get("service.reporting.mode.separator");
                }
                transporterModesStr += transporterModeStr;
            }
        }

        if (!StringUtils.isEmpty(transporterModesStr)) {
            transporterModesStr += Lang.get("service.reporting.mode");
        } else {
            transporterModesStr = Lang.get("service.reporting.no.data");
        }

        return transporterModesStr;
    }

    /**
     * Counts each object's verification outcome, then picks one summary in priority order. A
     * stopped job always gives the stopped template with four counts. Otherwise, successes with no
     * stops or failures give the plain success text, with skipped objects ignored. Any failure
     * gives the failed template, which has a CSV variant. Everything else gives the stats
     * template, which gets no skipped count. Example: success 3, skipped 1 gives success; stopped
     * 2 and nothing else gives stats.
     */
    public String getJobVerificationStatus(final JobInfoDto ji, boolean isCsvReport) {
        String lastVerification = "";
        String hvTypePrefix = getHvTypePrefix(ji.getHvType());
        int success = 0;
        int stopped = 0;
        int failed = 0;
        int skipped = 0;
        final boolean wasStopped = ji.getLrState() == JobInfoDto.STATE.STOPPED;
        for (JobObjectInfoDto joDto : ji.getObjects()) {
            final JOB_OBJECT_STATE joDtoState = joDto.getLrState();
            // Objects without a run state are left out of every count.
            if (null == joDtoState) {
                continue;
            }

            final VM_VERIFICATION_STATE verificationState = joDto.getVerificationState();
            // A missing verification state counts as stopped when the whole job was stopped, and
            // as failed otherwise.
            if (verificationState == null) {
                if (wasStopped)
                    stopped++;
                else
                    failed++;
                continue;
            }
            switch (verificationState) {
                case WAITING:
                    if (JOB_OBJECT_STATE.STOPPED.equals(joDtoState)) {
                        stopped++;
                        // Inside the switch, continue moves to the next object and skips the break
                        // below; a WAITING object that is neither stopped nor skipped counts as
                        // failed.
                        continue;
                    }
                    if (JOB_OBJECT_STATE.SKIPPED.equals(joDtoState)) {
                        skipped++;
                        continue;
                    }
                    failed++;
                    break;
                case SUCCEEDED:
                    success++;
                    break;
                case STOPPED:
                    stopped++;
                    break;
                case SKIPPED:
                    skipped++;
                    break;
                case FAILED:
                    failed++;
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown verification state " + verificationState);
            }
        }

        if (wasStopped)
            lastVerification = Lang.get(hvTypePrefix + "service.reporting.stopped", success, failed, stopped, skipped);
        else if (success > 0 && stopped == 0 && failed == 0)
            lastVerification = Lang.get("service.reporting.success");
        else if (failed > 0)
            lastVerification = Lang.get(hvTypePrefix + (isCsvReport ? "service.csv.reporting.failed" : "service.reporting.failed"), success, failed, stopped, skipped);
        else
            lastVerification = Lang.get(hvTypePrefix + "service.reporting.vm.verification.stats", success, failed, stopped);

        return lastVerification;
    }

    /**
     * VM templates always get the red not-supported text. A null or WAITING verification state is
     * resolved from the run state, and a null run state means not started. The failed text is
     * wrapped in a red span only for non-CSV output, so CSV gets plain text. In the HTML branches,
     * key already holds localized text wrapped by spanRed, and it still passes through the final
     * Lang.get.
     */
    public String getVmVerificationStatus(final @N JOB_OBJECT_STATE runState, final @N VM_VERIFICATION_STATE verificationState, boolean isCsvReport, boolean isVmTemplate) {
        final String key;
        if (isVmTemplate)
            key = HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.not.supported"));
        else if (verificationState == null || verificationState == VM_VERIFICATION_STATE.WAITING) {
            if (null == runState) {
                key = "service.rendering.run.verification.state.not.started";
            } else if (JOB_OBJECT_STATE.STOPPED.equals(runState)) {
                key = "service.rendering.run.verification.state.stopped";
            } else if (JOB_OBJECT_STATE.SKIPPED.equals(runState)) {
                key = "service.rendering.run.verification.state.skipped.hyphen";
            } else {
                key = isCsvReport
                        ? "service.rendering.run.verification.state.failed"
                        : HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
            }
        } else {
            key = switch (verificationState) {
                case SUCCEEDED -> "service.rendering.run.verification.state.success";
                case STOPPED -> "service.rendering.run.verification.state.stopped";
                case SKIPPED -> "service.rendering.run.verification.state.skipped";
                case FAILED -> isCsvReport
                        ? "service.rendering.run.verification.state.failed"
                        : HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
                default -> throw new FeatureNotSupportedException("unknown verification state " + verificationState);
            };
        }
        return Lang.get(key);
    }

    /**
     * Builds the message-key prefix from the type's lowercase string plus a dot. Example: a type
     * printing as ABC gives "abc.". A null hvType throws.
     */
    public static String getHvTypePrefix(HvType hvType) {
        return hvType.toString().toLowerCase() + ".";
    }

    /**
     * BACKUP_COPY and SITE_RECOVERY use keys shared across hypervisors, without the prefix. Job
     * types not listed return null, so callers must handle it. The prefix is built first, so
     * hvType must be non-null even for the shared keys.
     */
    public static String buildJobTypeHvKey(JOB_TYPE jt, HvType hvType) {
        String prefix = getHvTypePrefix(hvType);
        return switch (jt) {
            case BACKUP -> prefix + "service.reporting.group.backup.jobs";
            case BACKUP_COPY -> "service.reporting.group.backup.copy.jobs";
            case REPLICATION -> prefix + "service.reporting.group.replication.jobs";
            case SITE_RECOVERY -> "service.reporting.group.site.recovery.jobs";
            case RECOVERY_VMS, RECOVERY_ORACLE_DATABASE -> prefix + "service.reporting.group.recovery.jobs";
            case RECOVERY_VMS_FROM_TAPE, RECOVERY_BACKUPS_FROM_TAPE -> prefix + "service.reporting.group.recovery.tape.jobs";
            case REPLICA_FAILOVER -> prefix + "service.reporting.group.replica.failover.jobs";
            case REPLICA_FAILBACK -> prefix + "service.reporting.group.replica.failback.jobs";
            case REAL_TIME_REPLICATION -> prefix + "service.reporting.group.realtime.replica.jobs";
            case REAL_TIME_REPLICA_FAILOVER -> prefix + "service.reporting.group.realtime.replica.failover.jobs";
            case FLASH_BOOT -> prefix + "service.reporting.group.flash.boot.jobs";
            case FILE_LEVEL -> prefix + "service.reporting.group.file.level.backup.jobs";
            default -> null;
        };
    }

    /**
     * For VM vids, the parent name is rendered through renderDtoPath; for other vids it is used as
     * is. Both results are HTML-escaped, so the value is meant for HTML output.
     */
    public String renderPathValue(MappedItem dto) {
        String path;
        if (InventoryTypeService.isVm(dto.getVid())) {
            path = com.company.product.services.i18n.RenderingUtils.renderDtoPath(dto.getParentName());
        } else {
            path = dto.getParentName();
        }
        path = com.company.product.services.i18n.RenderingUtils.escapeHtml(path);
        return path;
    }

    /**
     * Only backup and backup copy jobs can show a backup type. It is hidden when the parent vid
     * resolves to a forever-incremental repository. It is shown for any other storage, including a
     * parent that does not resolve to a BackupRepository at all.
     */
    public boolean showBackupType(String parentVid, JOB_TYPE jobType) {
        if (!jobType.equals(JOB_TYPE.BACKUP) && !jobType.equals(JOB_TYPE.BACKUP_COPY)) {
            return false;
        }
        Identifiable targetStorage = (Identifiable) InventoryUtils.get(gr, parentVid);
        if (targetStorage instanceof BackupRepository) {
            return !((BackupRepository) targetStorage).getDataStorageType().equals(DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        }
        return true;
    }
}
