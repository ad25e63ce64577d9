/*
 * Builds the protection coverage table of one hypervisor type and the rows of its machines whose
 * protection failed. A subclass fixes, through the constructor, the machine entity class, the
 * hypervisor type, the title key and the weight. The coverage pass indexes job names by source vid
 * for the type's backup and replication jobs. It then matches each machine, by its own vid and its
 * parents' vids, against that index. Protected machines also get their newest savepoint and latest
 * verification, and verification outcomes are counted. Failed machines are appended to a map entry
 * the caller supplies.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * The reports of one hypervisor type's machines: a machine is protected when a backup or
 * replication job of the type has it, or a container holding it, among its sources. The storage
 * blocks of job reports are the default integration's.
 */
public abstract class AbstractMachineReportingIntegration extends DefaultReportingIntegration {

    /**
     * Jobs of other types never mark a machine as protected.
     */
    private static final List<Job.TYPE> PROTECTING_JOB_TYPES = List.of(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);
    /** The outcomes of a verification that ran. */
    private static final List<JobExecutionStep.VERIFICATION_STATE> VERIFIED = List.of(JobExecutionStep.VERIFICATION_STATE.SUCCEEDED,
            JobExecutionStep.VERIFICATION_STATE.FAILED, JobExecutionStep.VERIFICATION_STATE.STOPPED, JobExecutionStep.VERIFICATION_STATE.SKIPPED);

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobDao jobDao;

    /**
     * Injected as a lazy proxy, so the operation bean is resolved on first use rather than when
     * this bean is built.
     */
    @Autowired
    @Lazy
    private CreateJobReportOperation jobReportOperation;

    /**
     * The entities loaded as the type's machines; hvType filters the jobs and keys the
     * failed-machine map, titleKey is the Lang key of the title suffix, and weight orders the
     * types in the report.
     */
    private final Class<? extends VirtualMachine> machineClass;
    private final CommonConstants.HvType hvType;
    private final String titleKey;
    private final int weight;

    protected AbstractMachineReportingIntegration(Class<? extends VirtualMachine> machineClass, CommonConstants.HvType hvType,
            String titleKey, int weight) {
        this.machineClass = machineClass;
        this.hvType = hvType;
        this.titleKey = titleKey;
        this.weight = weight;
    }

    /**
     * Disabled while the type has no machines. Protected rows: machine, host, newest savepoint,
     * last verification of the machine (counted by its outcome), jobs; unprotected rows carry "-"
     * in the last three (shared) columns.
     */
    @Override
    @Transactional(readOnly = true)
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(final ReportingConstants.OUTPUT_TYPE outputType) {
        List<? extends VirtualMachine> machines = gr.getAll(machineClass);
        if (machines.isEmpty()) {
            // A single disabled response, which the report leaves out.
            return List.of(new CollectProtectionCoverageInfoResponse().setEnabled(false));
        }
        Map<String, List<String>> jobsBySource = new HashMap<>();
        // Selects this hypervisor type's jobs whose type is one of PROTECTING_JOB_TYPES.
        for (Job job : gr.getMultipleByAttribute(Job.class, null, Job.HV_TYPE_FIELD, hvType, Job.TYPE_FIELD, PROTECTING_JOB_TYPES)) {
            List<String> sources = new ArrayList<>(jobDao.getSourceObjectVidsFromJobObjects(job));
            // Sources of child job objects count too, so a vid named only there still maps to the
            // job.
            sources.addAll(jobDao.getSourceObjectVidsFromChildJobObjects(job));
            // distinct keeps a vid named by both the job and its child objects from listing the
            // same job twice.
            sources.stream().distinct().forEach(vid -> jobsBySource.computeIfAbsent(vid, v -> new ArrayList<>()).add(job.getName()));
        }
        List<String[]> protectedRows = new ArrayList<>();
        List<String[]> unprotectedRows = new ArrayList<>();
        Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new EnumMap<>(JobExecutionStep.VERIFICATION_STATE.class);
        for (VirtualMachine machine : machines) {
            // The machine's own vid is added to its parents' vids. For example, with machine M on
            // host H, a job whose source is H protects M just as a job on M itself does.
            Set<String> vids = CommonUtils.getParents(machine);
            vids.add(InventoryTypeService.toVid(machine));
            // A job that names both the machine and its host appears once in the cell.
            List<String> jobs = vids.stream().flatMap(vid -> jobsBySource.getOrDefault(vid, List.of()).stream()).distinct().toList();
            // A machine without a host shows "-".
            String host = machine.getHost() == null ? "-" : machine.getHost().getName();
            if (jobs.isEmpty()) {
                // Five cells, matching the protected table's width, with "-" in the savepoint,
                // verification and job cells.
                unprotectedRows.add(new String[] {machine.getName(), host, "-", "-", "-"});
            } else {
                Savepoint last = machine.getLastSavepoint();
                // The step with the highest id for this machine's vid among those whose
                // verification state is in VERIFIED, so pending or absent verifications are
                // ignored.
                JobExecutionStep verification = gr.getSingleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(1),
                        "sourceVid", InventoryTypeService.toVid(machine), "verificationState", VERIFIED);
                if (verification != null) {
                    // Only protected machines are counted; merge starts an outcome at 1 and adds 1
                    // for each further machine with that outcome.
                    verificationStates.merge(verification.getVerificationState(), 1, Integer::sum);
                }
                // the verification in its plain-text (CSV) form: the cells are written as text in every format
                protectedRows.add(new String[] {machine.getName(), host,
                        last == null ? "-" : RenderingUtils.prettyDate(last.getCreated(), LocaleUtils.getTimestampFormat3()),
                        verification == null ? "-" : jobReportOperation.getVmVerificationStatus(
                                ApiConstants.JOB_OBJECT_STATE.valueOf(verification.getState().name()),
                                ApiConstants.VM_VERIFICATION_STATE.valueOf(verification.getVerificationState().name()), true, false),
                        String.join("\n", jobs)});
            }
        }
        String vm = Lang.get("common.vm");
        String host = Lang.get("common.host");
        return List.of(new CollectProtectionCoverageInfoResponse().setWeight(weight).setTitleSuffix(Lang.get(titleKey))
                .setProtectedItemsInfo(new ProtectionInfoDto(new String[] {vm, host, Lang.get("service.reporting.pc.savepoint"),
                        Lang.get("service.reporting.pc.verification"), Lang.get("service.reporting.pc.job")}, protectedRows))
                .setUnprotectedItemsInfo(new ProtectionInfoDto(new String[] {vm, host}, unprotectedRows)).setVerificationStates(verificationStates));
    }

    /**
     * Adds the row (machine, job, start of the run, error) to the unprotected items of the type's
     * entry.
     */
    @Override
    public void collectFailedProtectedMachine(final Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, final String vid,
            final String jobName, final String error, final DateTime started, final boolean escapeHtml) {
        // The caller must already have put an entry for hvType in the map, since it is
        // dereferenced at once; weight and title suffix are set again on every call.
        CollectProtectionCoverageInfoResponse response = map.get(hvType).setWeight(weight).setTitleSuffix(Lang.get(titleKey));
        // The first failed machine creates the four-column table, and later calls append to its
        // rows.
        if (response.getUnprotectedItemsInfo() == null) {
            response.setUnprotectedItemsInfo(new ProtectionInfoDto(new String[] {Lang.get("common.vm"), Lang.get("service.reporting.pc.job"),
                    Lang.get("service.reporting.failed.pc.started"), Lang.get("service.reporting.failed.pc.error")}, new ArrayList<>()));
        }
        Identifiable machine = InventoryUtils.get(gr, vid);
        // A vid that no longer resolves to an item is shown as the vid itself.
        String name = machine == null ? vid : machine.getName();
        // With escapeHtml, the name and job name are HTML-escaped; the error text is added as
        // given and the start time as formatted.
        response.getUnprotectedItemsInfo().getRows().add(new String[] {escapeHtml ? StringEscapeUtils.escapeHtml4(name) : name,
                escapeHtml ? StringEscapeUtils.escapeHtml4(jobName) : jobName,
                RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat3()), error});
    }
}
