/*
 * Checks that concurrent progress reports against one job execution all complete and leave a
 * consistent summary. It saves a fresh backup job, creates an execution for a skipped run of it,
 * then has eight threads send 200 reports to that execution. It then reads the stored summary
 * back. Each report carries a source list whose second entry is the first plus 1000, so a stored
 * list that mixed two reports would fail the final check.
 */
package com.company.product.services.job.jobExecution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * The objects of one run report their progress at the same time (each with the transporters it used); every
 * write lands, and the summary keeps the lists of the last one.
 */
class JobExecutionProgressTest {

    @Test
    void progressReportedAtOnceByTheObjectsOfOneRunIsAllWritten() throws Exception {
        // Both beans come from the program running inside the test JVM. The resolver is reused
        // after the writes to read the execution back.
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        JobExecutionService service = ProgramInside.bean(JobExecutionService.class);
        JobExecution je = ProgramInside.system(() -> {
            // The nanoTime suffix keeps the job name distinct from jobs saved by earlier runs.
            // Empty sources are enough, because no run of this job is started.
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setName("jep-" + System.nanoTime()).setType("BACKUP")
                    .setHvType("VMWARE").setSources(new String[0]));
            // An execution for a skipped run gives the reports a stored execution without running
            // the job; all the other arguments are passed as null.
            return service.createJobExecutionForSkippedJobRun(gr.get(Job.class, id), null, null, null, null, null);
        });
        // With eight threads the 200 reports overlap, which is the situation under test.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<?>> writes = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                long node = i;
                writes.add(pool.submit(() -> {
                    // Node 150, for example, sends progress 50, sources [150, 1150] and targets
                    // [2150]. The cast applies to node before the remainder, and node stays below
                    // 200, so nothing is lost.
                    service.reportExecutionProgress(new ReportExecutionProgressRequest().setJobExecution(je).setProgress((int) node % 100)
                            .setUsedSourceTransporters(List.of(node, node + 1000)).setUsedTargetTransporters(List.of(node + 2000)));
                    return null;
                }));
            }
            for (Future<?> write : writes) {
                // get rethrows any exception a report threw, so a failed write fails the test
                // instead of being dropped.
                write.get();
            }
        } finally {
            // Shutting down in finally releases the pool threads even when a write failed.
            pool.shutdown();
        }
        List<Long> nodes = new ArrayList<>();
        gr.read(() -> nodes.addAll(gr.get(JobExecution.class, je.getId()).getSummary().getUsedSourceNodes()));
        // The summary must hold exactly one report's pair, such as [150, 1150], rather than a
        // union or interleaving of several reports.
        assertEquals(2, nodes.size());
        assertEquals(nodes.get(0) + 1000, nodes.get(1));
    }
}
