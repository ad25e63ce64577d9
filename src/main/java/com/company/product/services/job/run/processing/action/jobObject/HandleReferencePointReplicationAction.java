package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Brings a real-time replica to its last reference point before it is failed over: the recovery
 * session the real-time replication keeps open on the replica's journal service is stopped and
 * the replica's journal is closed, so the replica holds the last consistent point the journal
 * reached and no more changes are written to it. A replica with no open session is left as it is.
 */
@Component("HandleReferencePointReplicationAction")
@Scope("prototype")
public class HandleReferencePointReplicationAction extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobObject replicationJobObject = findReplicationJobObject(context);
            if (replicationJobObject == null) {
                return RunJobObjectActionResponse.skipped("no real-time replication keeps this replica");
            }
            replicationJobObject = gr.reattach(replicationJobObject);
            if (replicationJobObject.getRealtimeSessionId() == null || replicationJobObject.getRealtimeSessionId().isEmpty()) {
                return RunJobObjectActionResponse.skipped("the replica has no open recovery session");
            }
            TransporterHost transporter = jobService.detectJournalServiceTransporter(replicationJobObject.getTargetVid());
            if (transporter == null) {
                return RunJobObjectActionResponse.failed("The journal service of " + replicationJobObject.getTargetName() + " cannot be reached.").setCanRetry(true);
            }
            JobObject finalJobObject = replicationJobObject;
            gr.write(() -> realtimeReplicationJobService.handleStopRecover(gr.reattach(finalJobObject), transporter));
            JobObject after = gr.reattach(replicationJobObject);
            if (after.getRealtimeSessionId() != null) {
                return RunJobObjectActionResponse.failed("The recovery session of " + after.getTargetName() + " could not be stopped.").setCanRetry(true);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
