/*
 * Bundles a final lock object, a thread, step metadata, the current progress listener and run
 * context, and a list of processing log entries that starts empty. Lombok @Data generates the
 * accessors, equals, hashCode and toString, and chained Accessors make each setter return this.
 * The listener and context fields are volatile, so a value set on one thread is seen on others.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.JobObjectProcessingLogEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
class RealtimeReplicationJoRunnerInfo {
    private final Object sleepLock = new Object();
    private Thread thread;
    private ExecutionStepMetadata stepMetadata;
    private volatile ProgressListener currentProgressListener;
    private volatile JobObjectRunContext jobObjectRunContext;
    private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();
}
