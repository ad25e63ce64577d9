/*
 * Builds job run reports for a single job or for the jobs of a group (every job when the group is
 * null). Both create methods gather one map per reported run through collect, inside a read
 * closure of the generic resolver. They then hand the maps to write, which turns them into CSV
 * rows or a template context and passes them to the writer that supports the output type. It also
 * derives the report's worst run state and job count. The run and step maps use fixed keys that
 * write, worstState and countJobs read back.
 */
package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Job run reports in HTML (template "job-run") and CSV: for each job its runs (one run, the runs
 * between two dates, or the last run) with the run of each of its items and, for runs that verify
 * their items, the verification of the run and of each item. The status of the report is the worst
 * outcome of the reported runs.
 */
@Component
public class DefaultJobRunReportDataCollector implements JobRunReportDataCollector {

    /**
     * HtmlReportWriter resolves this as reporting/templates/job-run.html, and the PDF writer
     * renders the same template.
     */
    static final String TEMPLATE = "job-run";

    @Autowired
    private GenericResolver gr;

    /**
     * Injected as a lazy proxy, so the writer beans are looked up at first use rather than when
     * this component is created; the same holds for operation below.
     */
    @Autowired
    @Lazy
    private List<ReportWriter> writers;

    @Autowired
    @Lazy
    private CreateJobReportOperation operation;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // PDF is laid out from the same template data as HTML (PdfReportWriter).
        return outputType == ReportingConstants.OUTPUT_TYPE.HTML || outputType == ReportingConstants.OUTPUT_TYPE.CSV
                || outputType == ReportingConstants.OUTPUT_TYPE.PDF;
    }

    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId,
            @N DateTime startDate, @N DateTime finishDate, boolean disableHtmlInTitle) throws ReportingServiceException {
        // The verification texts are requested in their CSV form only when the output is CSV; HTML
        // and PDF share the other form.
        List<Map<String, Object>> jobs = collect(List.of(job), jobExecutionId, startDate, finishDate, clientZone,
                outputType == ReportingConstants.OUTPUT_TYPE.CSV);
        return write(Lang.get("service.reporting.job.run.report.title", job.getName()), jobs, clientZone, outputType);
    }

    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
            @N DateTime startDate, @N DateTime finishDate, boolean disableHtmlInTitle) throws ReportingServiceException {
        List<Job> jobList;
        try {
            jobList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // A null group reads every job sorted by name; otherwise only the jobs whose
                    // group attribute is the given group are read, also sorted by name.
                    return (T) (group == null ? gr.getAllSortedByName(Job.class)
                            : gr.getSortedByName(Job.class, "group", group));
                }
            });
        } catch (Exception e) {
            throw new ReportingServiceException(e);
        }
        // No execution id is passed here, so each job's runs are chosen by the dates, or its last
        // run is taken when both dates are null.
        List<Map<String, Object>> jobs = collect(jobList, null, startDate, finishDate, clientZone, outputType == ReportingConstants.OUTPUT_TYPE.CSV);
        // The title names the group, or is the localized overview name when reporting on every
        // job; write also uses it in the file name.
        String title = group == null ? Lang.get("service.reporting.overview.group.name") : group.getName();
        return write(title, jobs, clientZone, outputType);
    }

    /**
     * Returns one map per reported run, in job order and then run order. Each run map has the keys
     * name, type, state, started, finished, steps and verification; each step map has name, state,
     * started, finished, transferred and verification. Everything is read inside one read closure,
     * and any failure is rethrown as ReportingServiceException.
     */
    private List<Map<String, Object>> collect(List<Job> jobList, @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate,
            DateTimeZone zone, boolean csv) throws ReportingServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<Map<String, Object>> result = new ArrayList<>();
                    for (Job given : jobList) {
                        // Each job is obtained again through reattach inside the closure; a null
                        // result skips the job, which then adds no runs and no count.
                        Job job = gr.reattach(given);
                        if (job == null) {
                            continue;
                        }
                        List<JobExecution> runs = new ArrayList<>();
                        // Runs are chosen in one of three ways. A given execution id picks that
                        // execution alone, fetched by id, and nothing is added if it is absent.
                        // Any date bound lists the job's runs in id order. No bounds take the run
                        // with the highest id.
                        if (jobExecutionId != null) {
                            JobExecution je = gr.get(JobExecution.class, jobExecutionId);
                            if (je != null) {
                                runs.add(je);
                            }
                        } else if (startDate != null || finishDate != null) {
                            for (JobExecution je : gr.getMultipleByAttribute(JobExecution.class, Restriction.asc("id"), "job", job)) {
                                DateTime started = je.getStarted();
                                // Both bounds are inclusive and either may be null, and runs
                                // without a start time are left out. For a window from 10:00 to
                                // 12:00, runs started at 10:00 and at 12:00 are kept, and one
                                // started at 12:01 is not.
                                if (started != null && (startDate == null || !started.isBefore(startDate))
                                        && (finishDate == null || !started.isAfter(finishDate))) {
                                    runs.add(je);
                                }
                            }
                        } else {
                            // Descending id with a limit of one gives the latest run by id, not by
                            // start time.
                            JobExecution last = gr.getSingleByAttribute(JobExecution.class, Restriction.desc("id").max(1), "job", job);
                            if (last != null) {
                                runs.add(last);
                            }
                        }
                        for (JobExecution je : runs) {
                            Map<String, Object> run = new LinkedHashMap<>();
                            run.put("name", job.getName());
                            run.put("type", job.getType() == null ? "" : job.getType().name());
                            run.put("state", je.getState() == null ? "" : je.getState().name());
                            run.put("started", date(je.getStarted(), zone));
                            run.put("finished", date(je.getFinished(), zone));
                            List<Map<String, Object>> steps = new ArrayList<>();
                            // the steps of a run that verifies its items hold a verification state (null otherwise)
                            JobInfoDto verified = new JobInfoDto().setLrState(je.getState() == null ? null : JobInfoDto.STATE.valueOf(je.getState().name()));
                            // Steps are read in id order. Each step's state and verification state
                            // are mapped by enum name onto the API types, so that operation can
                            // format the item's verification text. Items without a verification
                            // state get a null verification and are left out of the run
                            // verification.
                            for (JobExecutionStep step : gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.asc("id"), "jobExecution", je)) {
                                Map<String, Object> s = new LinkedHashMap<>();
                                s.put("name", step.getName());
                                s.put("state", step.getState() == null ? "" : step.getState().name());
                                s.put("started", date(step.getStarted(), zone));
                                s.put("finished", date(step.getFinished(), zone));
                                s.put("transferred", step.getDataTransferred() == null ? "-" : RenderingUtils.prettyBytes(step.getDataTransferred()));
                                JobObjectInfoDto item = new JobObjectInfoDto()
                                        .setLrState(step.getState() == null ? null : ApiConstants.JOB_OBJECT_STATE.valueOf(step.getState().name()))
                                        .setVerificationState(step.getVerificationState() == null ? null
                                                : ApiConstants.VM_VERIFICATION_STATE.valueOf(step.getVerificationState().name()));
                                s.put("verification", item.getVerificationState() == null ? null
                                        : operation.getVmVerificationStatus(item.getLrState(), item.getVerificationState(), csv, false));
                                if (item.getVerificationState() != null) {
                                    verified.getObjects().add(item);
                                }
                                steps.add(s);
                            }
                            run.put("steps", steps);
                            // The run verification is computed only when at least one step has a
                            // verification state. It uses those items together with the run state
                            // and the job's hypervisor type, mapped by name; otherwise it stays
                            // null.
                            run.put("verification", verified.getObjects().isEmpty() ? null
                                    : operation.getJobVerificationStatus(verified.setHvType(ApiConstants.HvType.valueOf(job.getHvType().name())), csv));
                            result.add(run);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Exception e) {
            throw new ReportingServiceException(e);
        }
    }

    /**
     * The file name comes from the localized pattern, with the title and the current time in the
     * client's zone in the English timestamp format. The HTML and PDF context shows the generation
     * time in the localized format instead.
     */
    private CreateJobReportResponse write(String title, List<Map<String, Object>> jobs, DateTimeZone zone,
            ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetimeInTz(zone);
        String fileName = RenderingUtils.renderFilename(
                Lang.get("service.reporting.job.run.file.pattern", title, RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat3En())), "_");
        SourceDataDto data;
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            // CSV has one row per step, each repeating the run's columns, so a run with three
            // steps gives three rows. A run without steps still gives one row, whose step and
            // verification columns are blank.
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[] {"Job", "Type", "Run state", "Run started", "Run finished", "Item", "Item state", "Item started", "Item finished", "Transferred",
                    "Run verification", "Item verification"});
            for (Map<String, Object> run : jobs) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> steps = (List<Map<String, Object>>) run.get("steps");
                if (steps.isEmpty()) {
                    rows.add(new String[] {str(run, "name"), str(run, "type"), str(run, "state"), str(run, "started"), str(run, "finished"), "", "", "", "", "", "", ""});
                }
                for (Map<String, Object> s : steps) {
                    rows.add(new String[] {str(run, "name"), str(run, "type"), str(run, "state"), str(run, "started"), str(run, "finished"),
                            str(s, "name"), str(s, "state"), str(s, "started"), str(s, "finished"), str(s, "transferred"), str(run, "verification"),
                            str(s, "verification")});
                }
            }
            data = new ReportCsvSourceDataDto(rows);
        } else {
            // HTML and PDF get the run maps themselves as the jobs variable.
            data = new ReportPdfHtmlSourceDataDto(new TemplatingContext()
                    .putVariable("title", title)
                    .putVariable("generated", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()))
                    .putVariable("jobs", jobs), TEMPLATE);
        }
        GeneratedReport report = null;
        // Every writer is asked. If more than one supports the type, the report of the last one in
        // the list is kept; if none does, the unsupported-output-type error is raised.
        for (ReportWriter writer : writers) {
            if (writer.supports(outputType)) {
                report = writer.write(fileName, outputType, data);
            }
        }
        if (report == null) {
            throw new ReportingServiceException(Lang.get("service.reporting.unsupported.output.type", outputType));
        }
        return new CreateJobReportResponse(report, worstState(jobs), countJobs(jobs));
    }

    /**
     * Counts distinct job names among the reported runs, so jobs with no selected run are not
     * counted and two jobs sharing a name count once.
     */
    private static int countJobs(List<Map<String, Object>> jobs) {
        return (int) jobs.stream().map(j -> j.get("name")).distinct().count();
    }

    /**
     * Scans the states from FAILED down to SUCCEEDED and returns the first that any run has: runs
     * in SUCCEEDED and STOPPED give STOPPED. With no runs, or only states outside the list, the
     * result is "-".
     */
    private static String worstState(List<Map<String, Object>> jobs) {
        String[] order = {"FAILED", "STOPPED", "RUNNING", "CREATED", "SKIPPED", "SUCCEEDED"};
        for (String state : order) {
            for (Map<String, Object> run : jobs) {
                if (state.equals(run.get("state"))) {
                    return state;
                }
            }
        }
        return "-";
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Null times print as "-"; other times are shifted to the client's zone and formatted in the
     * English timestamp format, for both CSV cells and the template.
     */
    private static String date(@N DateTime date, DateTimeZone zone) {
        return date == null ? "-" : RenderingUtils.prettyDateEn(date.withZone(zone), LocaleUtils.getTimestampFormat3En());
    }
}
