package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.i18n.Lang;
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
 * Before a real-time replica is failed over, checks that the journal service that keeps its
 * changes can be reached: the transporter that runs the replica's journal service is found and the
 * service is installed and running on it (an installed service that stopped is restarted).
 * Otherwise the failover of the job object fails, since the replica cannot be brought to its last
 * reference point.
 */
@Component("CheckJournalServiceAction")
@Scope("prototype")
public class CheckJournalServiceAction extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            String replicaVid = getReplicaVmVid(context);
            String name = getVm(replicaVid) == null ? context.getSrcInfo().getName() : getVm(replicaVid).getName();
            TransporterHost transporter = jobService.detectJournalServiceTransporter(replicaVid);
            if (transporter == null) {
                return RunJobObjectActionResponse.failed(Lang.get("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", name));
            }
            RealtimeReplicationJobService.CheckJournalStatusResponse status = realtimeReplicationJobService.isJournalServiceInstalled(transporter);
            if (status.isExist() && status.isRunning()) {
                return RunJobObjectActionResponse.succeeded();
            }
            alerter.warn("journal service on " + transporter.getName() + ": installed " + status.isExist() + ", running " + status.isRunning());
            if (status.isExist() && realtimeReplicationJobService.restartJournalService(transporter)) {
                // an installed service that had stopped is started again
                return RunJobObjectActionResponse.succeeded();
            }
            return RunJobObjectActionResponse.failed(Lang.get("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", name))
                    .setCanRetry(status.isExist());
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
