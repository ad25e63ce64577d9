/*
 * Builds a test world inside the program (a transporter, a local backup repository, a vCenter
 * discovery item), saves backup jobs over named VMs, runs them and checks the reports that come
 * from those runs. The first test shares one setup block between its two jobs: the block returns a
 * closure that saves the next job, and the `jobs` list tells that closure which row of MACHINES to
 * use. Two more tests run inside ProxmoxPoolJobTest.onCluster and read the job-run and coverage
 * reports for verified backups and backup copies. `bytes` turns rendered sizes back into numbers,
 * and `read` wraps each query in the resolver's readAndReturn.
 */
package com.company.product.services.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.proxmox.job.ProxmoxPoolJobTest;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check: a vCenter's VMs in the protection coverage report, the ones a backup job holds as
 * protected, the others not; two jobs over different VMs fail (at the repository licence check, which stays in force)
 * (the first one twice) and each run's rows list its job's VMs, each with the error that run raised for it, in the
 * failed-machine report that the console makes in each format, over the runs' dates and over all dates.
 */
class MachineProtectionReportsTest {

    /**
     * The nanoTime suffix makes every host, repository, vCenter and job name unique to this run,
     * so records left by other tests or earlier runs cannot match the name filters and row checks
     * below.
     */
    private static final String TAG = "mpr" + System.nanoTime();
    /** The VMs of each job: two jobs failing over different machines. */
    private static final String[][] MACHINES = {{"web-01", "db-01"}, {"app-01"}};

    /**
     * Order matters here: the coverage report is read while only job0 exists, so app-01 is still
     * unprotected and the total can exceed the protected count; job1 is saved only after that.
     */
    @Test
    void coverageCountsProtectedMachinesAndFailedRunsAreReported() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The list holds the saved jobs and also picks each job's machines, because saveNextJob
        // reads jobs.size(). Each call must be added before the next call: the first call sees 0
        // (web-01, db-01, named TAG-job0), the second sees 1 (app-01, TAG-job1).
        List<Job> jobs = new java.util.ArrayList<>();
        // The outer block creates the shared transporter, repository and vCenter once. It returns
        // a closure that keeps them, and each later ProgramInside.system(saveNextJob) uses them to
        // save one more job.
        ProgramInside.Work<Job> saveNextJob = ProgramInside.system(() -> {
            // The host allows both vSphere and repository management, which the repository and the
            // VMware job below use.
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(TAG + "-tr").setHost(TAG + ".lab.local")
                    .setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState()).setRuntimeInfo(new RuntimeInfo())
                    .setAllowVmwarevSphereCapability(true).setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            // The saved host, not the draft, is used from here on, since its id is what the
            // repository request takes.
            TransporterHost transporter = gr.saveInNew(th);
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(transporter));
            BackupService backups = ProgramInside.bean(BackupService.class);
            // A fresh temporary directory gives the repository an empty folder of its own on every
            // run.
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL).setCompression(Storage.COMPRESSION.FAST)
                    .setDeduplication(false).setEncryption(false);
            create.setTransporterId(transporter.getId()).setName(TAG + "-repo").setType(BackupRepository.TYPE.LOCAL)
                    .setPath(Files.createTempDirectory(TAG).toString()).setPreventModification(false).setMaintenanceInfo(new MaintenanceInfo());
            // The repository is created and then attached; the job below targets it through its
            // vid.
            BackupRepository repository = backups.create(create);
            backups.attach(new AttachBackupRepositoryRequest().setBr(repository));
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            // The refresh after creation is what the VM lookup in the closure depends on to find
            // this vCenter's machines by discovery item.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return (ProgramInside.Work<Job>) () -> {
                List<String> machines = List.of(MACHINES[jobs.size()]);
                // Only VMs of this discovery item whose names are in the job's row are kept. A
                // missing name gives a shorter array, and the job is saved with fewer sources.
                String[] vids = read(gr, () -> gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())
                        && machines.contains(vm.getName())).map(InventoryTypeService::toVid).toArray(String[]::new));
                long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(TAG + "-job" + jobs.size())
                        .setHvType("VMWARE").setSources(vids).setTargetStorageVid(InventoryTypeService.toVid(repository)));
                // The job is read back by its id so the tests work with the stored entity rather
                // than the DTO.
                return read(gr, () -> gr.get(Job.class, id));
            };
        });
        // Only job0 is saved now, so the coverage report sees web-01 and db-01 as protected and
        // app-01 as not.
        jobs.add(ProgramInside.system(saveNextJob));

        ReportingService reporting = ProgramInside.bean(ReportingService.class);
        CreateProtectionCoverageReportResponse coverage = ProgramInside.system(() -> reporting.createProtectionCoverageReport(DateTimeZone.UTC,
                OUTPUT_TYPE.HTML));
        // Both bounds are needed: at least one machine is protected and at least one (app-01) is
        // not. The message shows the two counts as "n of m".
        assertTrue(coverage.getProtectedItemAmount() > 0 && coverage.getTotalItemAmount() > coverage.getProtectedItemAmount(),
                coverage.getProtectedItemAmount() + " of " + coverage.getTotalItemAmount());
        String csv = Files.readString(ProgramInside.system(() -> reporting.createProtectionCoverageReport(DateTimeZone.UTC, OUTPUT_TYPE.CSV))
                .getReport().getTargetFiles().get(OUTPUT_TYPE.CSV).toPath());
        // The web-01 row must end with job0's name as the job column; app-01 must merely have a
        // row.
        assertTrue(csv.lines().anyMatch(l -> l.startsWith("web-01,") && l.endsWith("," + TAG + "-job0")), csv);
        assertTrue(csv.lines().anyMatch(l -> l.startsWith("app-01,")), csv);
        // job1 is saved after the coverage checks, so app-01 gets its job only now.
        jobs.add(ProgramInside.system(saveNextJob));

        // One minute before the first run, this is the lower bound of the dated report window.
        DateTime from = DateTime.now().minusMinutes(1);
        JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
        // the first job fails twice over the same machines
        for (Job job : List.of(jobs.get(0), jobs.get(1), jobs.get(0))) {
            // Counts this job's executions in a terminal state. It is a supplier so that each poll
            // queries again.
            Supplier<Long> ended = () -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job).stream()
                    .filter(e -> JobExecution.STATE.isTerminal(e.getState())).count();
            // The count is taken before queueing, so the wait below can tell this run's end from
            // earlier runs; job0's second run starts from 1.
            long before = read(gr, ended);
            // A manual RUN of all sources, not resumed and not scheduled, as the system account,
            // with the current account as initiator.
            ProgramInside.system(() -> {
                executions.queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job).setAccountInfo(BasicAccountInfo.createSystem())
                        .setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
                return null;
            });
            // Polls every 300 ms until the terminal count has grown and the job no longer runs.
            // The assertion fails the test on the first poll after 60 s.
            for (long end = System.currentTimeMillis() + 60_000; read(gr, ended) == before || executions.isRunningNow(job); Thread.sleep(300)) {
                assertTrue(System.currentTimeMillis() < end, "the run did not end in time");
            }
        }
        // the failed-machine report from the console names each VM of each job with the error its own job raised for it
        // (the failure of its processing), with the dates and without them
        RunningProgram console = RunningProgram.inside();
        // j indexes jobs and MACHINES together, so job j is checked against its own VMs.
        for (int j = 0; j < jobs.size(); j++) {
            String[] machines = MACHINES[j];
            String name = jobs.get(j).getName();
            // Both variants must give the same rows: the window from `from` to one minute ahead,
            // and "null,null" for all dates.
            for (String dates : new String[] {from.getMillis() + "," + DateTime.now().plusMinutes(1).getMillis(), "null,null"}) {
                for (String type : new String[] {"CSV", "HTML", "PDF"}) {
                    // The arguments are the job vid, 0, the output type and the two date bounds.
                    String answer = console.rpc("ReportingManagement", "createFailedMachineProtectionReport", "\"" + InventoryTypeService.toVid(jobs.get(j))
                            + "\"", "0", "\"" + type + "\"", dates);
                    Matcher file = Pattern.compile("\"report\":\"([^\"]+)\"").matcher(answer);
                    // The answer must carry the figure countMapHvTypeFailedVm as 1 and a report
                    // path, which is captured for reading.
                    assertTrue(answer.contains("\"countMapHvTypeFailedVm\":1") && file.find(), answer);
                    // ISO-8859-1 maps every byte to a character, so the PDF file, which is not
                    // valid text, can still be read and searched line by line.
                    String text = Files.readString(Path.of(file.group(1)), java.nio.charset.StandardCharsets.ISO_8859_1);
                    for (String vm : machines) {
                        // job0 ran twice, so each of its VMs needs 2 lines and job1's VM needs 1.
                        // The pattern allows CSV, HTML (<tr><td>) and PDF ("(") lines. \W after
                        // the job name stops a longer name from matching, and the error must name
                        // the same VM, so a line carrying another VM's error is not counted.
                        assertEquals(j == 0 ? 2 : 1, text.lines().filter(l -> l.matches("\\s*[(]?(<tr><td>)?" + vm + "[,| <].*" + name
                                + "\\W.*processing failed text1: " + vm + ",.*")).count(), type + " " + dates + " " + vm + ": " + text);
                    }
                }
            }
        }
    }

    /**
     * A Proxmox VE backup whose VM is verified by a boot shows the verification in the job-run report (HTML
     * and CSV: the run's and the VM's, in the program's texts) and in the protection coverage report (the VM's last
     * verification, and the count of succeeded verifications in the summary). The verified VM's row shows what
     * its backup transferred (web-01's 32 GB disk on the stand-in), not the verification's figures.
     */
    @Test
    void verificationsShowInTheJobRunAndCoverageReports() throws Exception {
        // The callback gets the cluster's port, a map of names to vids and the list of job ids
        // that save records.
        ProxmoxPoolJobTest.onCluster("-rep", (port, vids, jobIds) -> {
            long backup = ProxmoxPoolJobTest.save(jobIds, "BACKUP", VmwareBehindLicenceRunTest.repository(TAG + "-pve"), vids.get("web-01"));
            ProxmoxPoolJobTest.verifyOn(backup, vids.get("pve1"));
            // A succeeded state is required, so the reports below describe a finished, verified
            // run.
            assertEquals(JobExecution.STATE.SUCCEEDED, ProxmoxPoolJobTest.runVerified(backup).getState());
            Job job = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Job.class, backup));
            // Both texts come from Lang, so the checks follow whatever language the program
            // renders in.
            String run = Lang.get("service.reporting.success");
            String vm = Lang.get("service.rendering.run.verification.state.success");
            for (OUTPUT_TYPE type : new OUTPUT_TYPE[] {OUTPUT_TYPE.HTML, OUTPUT_TYPE.CSV}) {
                String report = Files.readString(ProgramInside.system(() -> ProgramInside.bean(CreateJobReportOperation.class).run(
                        new CreateJobRunReportRequest().setTarget(job).setClientZone(DateTimeZone.UTC).setOutputType(type))).getReport()
                        .getTargetFiles().get(type).toPath());
                // In CSV, a row must end with the size, the run state and the VM's verification
                // state. In HTML, the run state sits in a span and the size cell is followed by
                // the verification cell.
                assertTrue(type == OUTPUT_TYPE.CSV ? report.lines().anyMatch(l -> l.endsWith(",32 GB," + run + "," + vm))
                        : report.contains("<span>" + run + "</span>") && report.contains("<td>32 GB</td><td>" + vm + "</td>"), report);
            }
            String coverage = Files.readString(ProgramInside.system(() -> ProgramInside.bean(ReportingService.class).createProtectionCoverageReport(
                    DateTimeZone.UTC, OUTPUT_TYPE.HTML)).getReport().getTargetFiles().get(OUTPUT_TYPE.HTML).toPath());
            // Cells web-01, pve1, any one cell, then the verification state, with whitespace
            // allowed between them. The summary line is matched as Lang formats it with an empty
            // argument.
            assertTrue(Pattern.compile("<td>web-01</td>\\s*<td>pve1</td>\\s*<td>[^<]*</td>\\s*<td>" + vm + "</td>").matcher(coverage).find()
                    && coverage.contains(Lang.get("service.reporting.pc.verification.succeeded.line", "")), coverage);
        });
    }

    /**
     * A backup copy of a Proxmox VE VM's backup that copies its two recovery points shows on the job-run
     * report's row of the backup its name, as the console lists it, and the sum of what the copies of both points
     * transferred (as the plugin's final report of each is logged), not the last one's.
     */
    @Test
    void aBackupCopyOfTwoPointsShowsTheirSumInTheJobRunReport() throws Exception {
        ProxmoxPoolJobTest.onCluster("-sum", (port, vids, jobIds) -> {
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG + "-sum");
            long backup = ProxmoxPoolJobTest.save(jobIds, "BACKUP", source, vids.get("web-01"));
            // Two succeeded runs leave two recovery points for the copy to pick up.
            for (int i = 0; i < 2; i++) {
                assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(backup).getState());
            }
            // The copy's sources are all backup objects of the source repository, which is read
            // again by id inside a read.
            long copy = ProxmoxPoolJobTest.save(jobIds, "BACKUP_COPY", VmwareBehindLicenceRunTest.repository(TAG + "-sum-copy"), read(gr, () -> gr
                    .getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, source.getId())).stream()
                    .map(InventoryTypeService::toVid).toArray(String[]::new)));
            // the plugin's final report of each point's copy, as the job's log takes it
            int logged = Files.readString(Path.of("logs", "0", "main.log")).length();
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(copy).getState());
            // Only the part of the log written during the copy run is kept. If the file became
            // shorter than the earlier length, substring would throw.
            String reports = Files.readString(Path.of("logs", "0", "main.log")).substring(logged);
            // Captures the size field from each final report for web-01, for example "644.5 MB".
            Matcher part = Pattern.compile("report received: SUCCEEDED, 100, web-01, [^,]*, ([0-9.]+ [KMGT]?B),").matcher(reports);
            double sum = 0;
            int parts = 0;
            // Each match adds its bytes and raises the part count; the assertion needs exactly 2.
            for (; part.find(); parts++) {
                sum += bytes(part.group(1));
            }
            Job job = ProgramInside.system(() -> gr.get(Job.class, copy));
            String csv = Files.readString(ProgramInside.system(() -> ProgramInside.bean(CreateJobReportOperation.class).run(new CreateJobRunReportRequest()
                    .setTarget(job).setClientZone(DateTimeZone.UTC).setOutputType(OUTPUT_TYPE.CSV))).getReport().getTargetFiles().get(OUTPUT_TYPE.CSV).toPath());
            // The greedy .* makes the capture take the last size in the row before a comma.
            Matcher row = Pattern.compile(",web-01,SUCCEEDED,.*,([0-9.]+ [KMGT]?B),").matcher(csv);
            // The row's size may differ from the sum by less than 5% (sum / 20). For two parts of
            // 1 GB the sum is 2147483648 B; a row of "2 GB" passes and "1 GB" (the last part
            // alone) fails.
            assertTrue(parts == 2 && row.find() && Math.abs(bytes(row.group(1)) - sum) < sum / 20, parts + " parts of " + sum + " B: " + csv);
        });
    }

    /** A size as the program renders it ("644.5 MB") in bytes. */
    private static double bytes(String size) {
        // The number is multiplied by 1024 raised to the unit's position in "BKMGT": "644.5 MB"
        // gives 644.5 × 1024² = 675807232. A unit letter not in the string gives position -1 and
        // so divides by 1024.
        return Double.parseDouble(size.split(" ")[0]) * Math.pow(1024, "BKMGT".indexOf(size.split(" ")[1].charAt(0)));
    }

    /**
     * Runs the query through the resolver's readAndReturn and hands back its result as the
     * caller's type.
     */
    private static <T> T read(GenericResolver gr, Supplier<T> query) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() {
                // The closure's own type parameter R is unrelated to T, so the result is cast
                // without a check; the caller's T decides what it is used as.
                return (R) query.get();
            }
        });
    }
}
