/*
 * Registers one transporter load request for each job object whose execution step is planned to
 * run, and stores the returned loads as run state in a ManageTransporterLoadState, keyed by the
 * job object's vid. The run reads the planned steps from ExecutionStepState, so that action state
 * has to be in the context before this action runs. Without it, nothing is registered, but an
 * empty state is still stored. The post run unregisters the job's run from the load manager and
 * then empties the stored loads. A failed main run is marked retryable; a failed post run is not.
 */
package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Queues one transporter load request per job object the run processes (in the order of the
 * execution steps) and keeps the load results in {@link ManageTransporterLoadState}, keyed by the
 * job object's vid; the transporter selection of each job object then assigns its load. The post
 * run removes every load request of the job that is still there.
 */
@Component(ManageJobTransporterLoad.BEAN_NAME)
@Scope("prototype")
public class ManageJobTransporterLoad extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "ManageJobTransporterLoad";

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            Job job = context.getJob();
            ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
            // The steps are copied while holding the map's lock, so the loop below works on a
            // snapshot and needs no lock. The LinkedHashMap keeps the order in which the source
            // map iterates.
            Map<String, ExecutionStepMetadata> steps = new LinkedHashMap<>();
            if (executionSteps != null) {
                synchronized (executionSteps.getJobObjectToStep()) {
                    steps.putAll(executionSteps.getJobObjectToStep());
                }
            }

            List<String> vids = new ArrayList<>();
            List<RequestDescription> descriptions = new ArrayList<>();
            for (Map.Entry<String, ExecutionStepMetadata> entry : steps.entrySet()) {
                ExecutionStepMetadata metadata = entry.getValue();
                // Steps planned to be skipped or to fail get no load request.
                if (metadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
                    continue;
                }
                // vids and descriptions always grow together, so index i of one belongs to index i
                // of the other. The results are matched to them by that index.
                vids.add(entry.getKey());
                descriptions.add(new RequestDescription(metadata.getSrcInfo().getName(), metadata.getSrcInfo().getId())
                        .setVid(entry.getKey()));
            }

            // On a retry the state from the earlier try is reused. A vid registered again gets its
            // entry overwritten; other entries stay.
            ManageTransporterLoadState state = context.hasActionState(ManageTransporterLoadState.class)
                    ? context.getActionState(ManageTransporterLoadState.class)
                    : new ManageTransporterLoadState();
            // When no job object is planned to run, the transporter service is not called at all.
            if (!descriptions.isEmpty()) {
                RegisterJobRunResponse response = transporterService.registerJobRun(new RegisterJobRunRequest(job, descriptions));
                List<LoadResult> results = response.getList();
                // Results follow the order of the descriptions.
                for (int i = 0; i < vids.size() && i < results.size(); i++) {
                    // The loop stops at the shorter list. For example, 3 vids and 2 results record
                    // loads for the first two vids only, and the third vid gets no entry.
                    state.getSourceObjectToLoad().put(vids.get(i), results.get(i));
                }
            }
            // Stored even when nothing was registered, so later actions of the run find a state.
            context.addActionState(state);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // The job's run is unregistered before the stored loads are cleared. If unregistering
            // throws, the map keeps its entries.
            transporterLoadManagerService.unregisterJobRun(request.getContext().getJob().getId());
            ManageTransporterLoadState state = request.getContext().getActionState(ManageTransporterLoadState.class);
            if (state != null) {
                state.getSourceObjectToLoad().clear();
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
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
