/*
 * Builds a report of machines whose protection steps failed within a requested date range,
 * covering one job, the jobs of a group, or all jobs. run first calls collectData, which gathers
 * failures per hypervisor type. It then calls create, which hands that map to every collector
 * strategy bean supporting the requested output type, and each collector's data goes to the writer
 * strategy beans that support the type to produce the files. Both bean maps are filled once in
 * init, and every later call depends on them. Each stage wraps any Throwable in
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.GroupServiceException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.collector.FailedProtectedMachineReportDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component()
public class CreateFailedMachineProtectionReportOperation extends AbstractCreateReportOperation {

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private GroupService groupService;
    @Autowired
    private JobService jobService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Bean name to collector, as returned by getBeansOfType; create visits the values in this
     * map's iteration order.
     */
    private Map<String, FailedProtectedMachineReportDataCollector> collectorStrategyBeans;
    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() throws Exception {
        // The two false flags leave out non-singleton beans and forbid eager initialization, so
        // only singleton strategies that are already eligible are picked up.
        collectorStrategyBeans = applicationContext.getBeansOfType(FailedProtectedMachineReportDataCollector.class, false, false);
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    /**
     * The whole run, including job, group, execution and alarm lookups, happens inside one
     * read-only transaction.
     */
    @Transactional(readOnly = true)
    public CreateFailedMachineProtectionReportResponse run(final CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException {
        try {
            alerter.l7info("service.reporting.job.failed.protected.machine.report.request", new Object[]{request});

            Map<HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = collectData(request);
            GeneratedReport report = create(request.getClientZone(), mapHvTypeFailedVm, request.getOutputType());
            // The count is the number of hypervisor types that had at least one failed step, not
            // the number of failed machines, because a key is only added when a failed step is
            // processed.
            return new CreateFailedMachineProtectionReportResponse(report, mapHvTypeFailedVm.size());
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Each supporting collector gets its own timestamped file name, and its written files are
     * merged into one map keyed by output type. A later collector's file for the same type
     * replaces an earlier one. If nothing lands in the map, FeatureNotSupportedException is thrown
     * and then wrapped.
     */
    private GeneratedReport create(DateTimeZone clientZone, Map<HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm, OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            Map<OUTPUT_TYPE, File> result = new HashMap<OUTPUT_TYPE, File>();

            for (FailedProtectedMachineReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    SourceDataDto data = strategy.collectData(clientZone, mapHvTypeFailedVm);

                    // The timestamp is taken in the client's zone so the file name matches the
                    // client's clock. It is recomputed for each collector, so two collectors can
                    // get different names.
                    DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
                    String reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
                    String fileName = Lang.get("service.reporting.failed.pc.file.pattern", new Object[] {reportTimestamp});
                    fileName = RenderingUtils.renderFilename(fileName, "_");

                    GeneratedReport report = generateReport(outputType, fileName, data);
                    result.putAll(report.getTargetFiles());
                }
            }

            if (result.isEmpty()) {
                throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
            }

            return new GeneratedReport(result);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Only jobs with at least one failed execution in the range reach the alarm query. Each
     * execution is then matched against alarms inside its own window, and every failed step is
     * added to the shared map through the integration for the job's hypervisor type.
     */
    private Map<HvType, CollectProtectionCoverageInfoResponse> collectData(CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException {
        try {
            List<Job> jobs = getJobs(request.getTarget());
            Map<HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = new HashMap<HvType, CollectProtectionCoverageInfoResponse>();
            IntegrationHolder<ReportingIntegration> reportingIntegrations = integrationLocatorService.getIntegrations(ReportingIntegration.class);
            for (Job job : jobs) {
                List<Pair<JobExecution, List<JobExecutionStep>>> failedExecutions = jobExecutionService.getFailedStepsInDateRange(job, request.getStartDate(), request.getFinishDate());
                if (failedExecutions.isEmpty()) {
                    continue;
                }

                // Alarms are fetched once per job for the full range and then narrowed per
                // execution window below, instead of being queried once per execution.
                List<Event> jobAlarms = eventDataMiningService.getJobErrorAlarms(job, request.getStartDate(), request.getFinishDate());
                String jobName = job.getName();
                // HTML escaping is requested for every output type except CSV.
                boolean escapeHtml = request.getOutputType() != OUTPUT_TYPE.CSV;
                for (int i = 0; i < failedExecutions.size(); i++) {
                    Pair<JobExecution, List<JobExecutionStep>> pair = failedExecutions.get(i);
                    JobExecution execution = pair.getOne();
                    List<JobExecutionStep> failedSteps = pair.getTwo();

                    // An execution's window runs from its start to 1 ms before the next failed
                    // execution starts, or to the request's finish for the last one. Example:
                    // starts at 10:00 and 12:00 with finish 18:00 give windows 10:00–11:59:59.999
                    // and 12:00–18:00. This needs the list in start order.
                    DateTime alarmWindowFinish = (i + 1 < failedExecutions.size())
                            ? failedExecutions.get(i + 1).getOne().getStarted().minusMillis(1)
                            : request.getFinishDate();

                    List<String> listFailedVids = failedSteps.stream().map(JobExecutionStep::getSourceVid).collect(Collectors.toList());
                    // Maps each failed source vid to the latest related alarm message inside this
                    // execution's window.
                    Map<String, String> mapMachineErrorMsg = eventDataMiningService.collectLatestAlarmOfRelatedInSpecificDates(jobAlarms, listFailedVids, execution.getStarted(), alarmWindowFinish, request.getOutputType());

                    failedSteps.forEach(failedStep -> {
                        // The entry for a hypervisor type is created only when a failed step
                        // arrives, so types without failures never appear in the map or in the
                        // response count.
                        if (mapHvTypeFailedVm.get(job.getHvType()) == null) {
                            mapHvTypeFailedVm.put(job.getHvType(), new CollectProtectionCoverageInfoResponse());
                        }
                        String failedVmVid = failedStep.getSourceVid();
                        // A machine with no alarm in the window gets an empty message rather than
                        // null.
                        String errorMessage = mapMachineErrorMsg.get(failedVmVid) != null ? mapMachineErrorMsg.get(failedVmVid) : "";
                        // The integration receives the whole shared map and records the machine
                        // itself. It is called once per failed step, with this execution's start
                        // time.
                        reportingIntegrations.get(job.getHvType()).collectFailedProtectedMachine(mapHvTypeFailedVm, failedVmVid, jobName, errorMessage, execution.getStarted(), escapeHtml);
                    });
                }
            }
            return mapHvTypeFailedVm;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * A null target selects all jobs sorted by name. A Group selects the jobs of the groups
     * returned by getByGroup plus the group itself. Any other target is cast to Job, so a
     * different type throws ClassCastException, which collectData wraps. Only backup, replication
     * and file-level jobs are kept.
     */
    private List<Job> getJobs(Identifiable target) throws GroupServiceException, JobServiceException {
        List<Job> jobs = new ArrayList<>();
        if (target == null) {
            jobs = gr.getAllSortedByName(Job.class);
        } else {
            boolean isGroup = target instanceof Group;
            if (isGroup) {
                Group group = (Group) target;
                List<Group> groups = groupService.getByGroup(group, true);
                // The group itself is appended to the lookup result, so that list must be mutable.
                groups.add(group);
                jobs = jobService.getAllInGroupsSortedByName(groups);
            } else {
                jobs.add((Job) target);
            }
        }
        jobs = jobs.stream().filter(job -> Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.FILE_LEVEL).contains(job.getType())).collect(Collectors.toList());
        return jobs;
    }

    /**
     * Every supporting writer writes the report, and the last one's result is returned. The result
     * is null when no writer supports the type.
     */
    private GeneratedReport generateReport(OUTPUT_TYPE outputType, String fileName, SourceDataDto data) throws ReportingServiceException {
        GeneratedReport report = null;
        for (ReportWriter writer : writerStrategyBeans.values()) {
            if (writer.supports(outputType)) {
                report = writer.write(fileName, outputType, data);
            }
        }
        return report;
    }

}
