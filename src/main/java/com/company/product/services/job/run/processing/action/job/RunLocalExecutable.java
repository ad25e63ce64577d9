package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the job's pre-job script before the job objects are processed (main run) and its post-job
 * script after them (post run), on the machine of the product itself. A script runs only when its
 * execution mode is ALWAYS and a path is set. With WAIT the run waits for the script, up to its
 * timeout; with PROCEED the script is started and the run goes on. A failing script fails the job
 * when its error mode is FAIL; otherwise the failure is only logged.
 */
@Component(RunLocalExecutable.BEAN_NAME)
@Scope("prototype")
public class RunLocalExecutable extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RunLocalExecutable";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        Job job = gr.reattach(request.getContext().getJob());
        JobOptions options = job.getJobOptions();
        if (options == null) {
            return RunJobActionResponse.skipped();
        }
        return execute(job, "pre", options.getPreScriptExecutionMode(), options.getPreScriptExecutionPath(),
                options.getPreScriptBehavior(), options.getPreScriptErrorMode(), options.getPreScriptTimeoutInSecs(), false);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        Job job = gr.reattach(request.getContext().getJob());
        JobOptions options = job.getJobOptions();
        if (options == null) {
            return RunJobActionResponse.skipped();
        }
        return execute(job, "post", options.getPostScriptExecutionMode(), options.getPostScriptExecutionPath(),
                options.getPostScriptBehavior(), options.getPostScriptErrorMode(), options.getPostScriptTimeoutInSecs(), true);
    }

    private RunJobActionResponse execute(Job job, String phase, JobOptions.SCRIPT_EXECUTION_MODE mode, String path,
            JobOptions.SCRIPT_BEHAVIOR behavior, JobOptions.SCRIPT_ERROR_MODE errorMode, Long timeoutInSecs, boolean postRun) {
        if (mode != JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS || path == null || path.trim().isEmpty()) {
            return RunJobActionResponse.skipped();
        }
        String command = path.trim();
        alerter.l7info("services.jobrunner.job.action.local.executable.start", phase, job.getName(), command);

        if (behavior == JobOptions.SCRIPT_BEHAVIOR.PROCEED) {
            // The run does not wait; the outcome is only logged.
            Thread thread = new Thread(() -> {
                try {
                    OsUtils.execReadToString(command, true, 0L);
                    alerter.l7info("services.jobrunner.job.action.local.executable.finished", phase, job.getName(), command);
                } catch (Throwable t) {
                    alerter.l7warn("services.jobrunner.job.action.local.executable.failed", phase, job.getName(), command, Utils.getDescription(t));
                }
            }, "job-" + job.getId() + "-" + phase + "-script");
            thread.setDaemon(true);
            thread.start();
            return RunJobActionResponse.succeeded();
        }

        long timeoutMs = timeoutInSecs == null || timeoutInSecs <= 0 ? 0L : TimeUnit.SECONDS.toMillis(timeoutInSecs);
        try {
            String output = OsUtils.execReadToString(command, true, timeoutMs);
            alerter.l7info("services.jobrunner.job.action.local.executable.finished", phase, job.getName(), command);
            if (output != null && !output.isEmpty()) {
                alerter.l7info("services.jobrunner.job.action.local.executable.output", phase, output);
            }
            return RunJobActionResponse.succeeded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RunJobActionResponse.stopped();
        } catch (Throwable t) {
            String reason = Lang.get("services.jobrunner.job.action.local.executable.failed", phase, job.getName(), command, Utils.getDescription(t));
            if (errorMode == JobOptions.SCRIPT_ERROR_MODE.FAIL) {
                alerter.l7error("services.jobrunner.job.action.local.executable.failed", phase, job.getName(), command, Utils.getDescription(t));
                // After the main run only a critical failure counts against the job.
                return postRun ? RunJobActionResponse.failedCritically(reason) : RunJobActionResponse.failed(reason).setCanRetry(false);
            }
            alerter.l7warn("services.jobrunner.job.action.local.executable.failed", phase, job.getName(), command, Utils.getDescription(t));
            return RunJobActionResponse.skipped(reason);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
