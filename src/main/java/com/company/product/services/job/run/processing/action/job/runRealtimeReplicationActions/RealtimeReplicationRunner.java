/*
 * Drives the real-time replication of one job object on a thread of its own, running as the system
 * account captured in start(). runReplication takes a lock on the source and replica, then loops
 * runStates until it reaches a final step state. The loop moves the item between states and calls
 * the replication action for each copy. It hands the live phase to replicate, which reads session
 * health from a CheckStatusThread. Cleanup, lock release, final-state reporting and leaving the
 * runner count always happen in the finally block, whether the run succeeded, failed or threw.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.RealtimeReplicationLockResources;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the real-time replication of one job object on its own thread, as a state machine:
 * CHECK_REPLICA, then the initial copy (INITIAL_PHASE) and the catch-up copy (SYNC_PHASE) through
 * the replication action, then REAL_TIME_REPLICATION while the data capture session is healthy and
 * the job runs, then STOP_DATA_CAPTURE when the job is stopped. The step of the job object gets
 * its final state when the runner ends; the runner then leaves the runner count of the job action.
 */
@Component(RealtimeReplicationRunner.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationRunner extends Thread {

    /**
     * Prototype scope means each getBean under this name yields a new runner, so one thread object
     * is never started twice.
     */
    public static final String BEAN_NAME = "RealtimeReplicationRunner";

    /** how often the replication phase looks at the stop flag and the session */
    private static final long REPLICATION_CHECK_INTERVAL_MS = 5000L;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Holds the state of the state machine between loop passes; it and jobInfo must be set before
     * start(), or runReplication fails on its first line.
     */
    private RunRealtimeReplicationItem runRealtimeReplicationItem;
    private EventJobInfo jobInfo;

    public void setRunRealtimeReplicationItem(RunRealtimeReplicationItem runRealtimeReplicationItem) {
        this.runRealtimeReplicationItem = runRealtimeReplicationItem;
    }

    public void setJobInfo(EventJobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    /** the system account of the tenant the runner was started in, which the runner thread runs as */
    private BasicAccountInfo accountInfo;

    @Override
    public synchronized void start() {
        // Set here rather than in run(), because start() runs on the caller's thread. The field
        // write before super.start() is visible to the new thread by the Thread.start
        // happens-before rule.
        accountInfo = BasicAccountInfo.createSystem();
        super.start();
    }

    @Override
    public void run() {
        runAsService.runAsNoException(this::runReplication, accountInfo);
    }

    private void runReplication() {
        // Read once into a local so the whole run works on the same item even if the setter is
        // called again.
        RunRealtimeReplicationItem item = runRealtimeReplicationItem;
        setName("RealtimeReplication-" + item.getExecutionStepMetadata().getSrcInfo().getName());
        // The alerter carries this job's info only while the run lasts; it is reset in the finally
        // block.
        alerter.setJobInfo(jobInfo);
        ReplicationAction replicationAction = (ReplicationAction) beanFactory.getBean(ReplicationAction.BEAN_NAME);
        RealtimeReplicationLockResources lockResources = (RealtimeReplicationLockResources) beanFactory.getBean(RealtimeReplicationLockResources.BEAN_NAME);
        // The activity must be set before lockResources.run in runStates, which takes the locks
        // under it.
        lockResources.setActivity(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
        // Stays FAILED when runStates throws, matching the FAILED state the catch puts on the
        // item.
        JobExecutionStep.STATE finalState = JobExecutionStep.STATE.FAILED;
        try {
            finalState = runStates(item, replicationAction, lockResources);
        } catch (Throwable t) {
            alerter.error(t);
            item.setReason(Utils.getDescription(t)).setState(RunRealtimeReplicationItem.STATE.FAILED);
        } finally {
            try {
                replicationAction.cleanup();
            } catch (Throwable t) {
                alerter.error(t);
            }
            // the source VM and its replica are free again for another real-time replication
            lockResources.runCleanupAfterMainRun(item.getRunJobObjectActionRequest());
            reportFinalState(item, finalState);
            alerter.resetJobInfo();
            item.getRunnerThreadManager().removeRunner();
        }
    }

    private JobExecutionStep.STATE runStates(RunRealtimeReplicationItem item, ReplicationAction replicationAction,
            RealtimeReplicationLockResources lockResources) throws Exception {
        RunJobObjectActionRequest request = item.getRunJobObjectActionRequest();
        JobObjectRunContext context = item.getJobObjectRunContext();
        // the source VM and its replica are locked for the run; one another real-time replication holds fails it (EventJoex144)
        if (item.getState() != RunRealtimeReplicationItem.STATE.FAILED) {
            // Skipped when the item is already FAILED on entry; the loop then returns FAILED at
            // once, and the finally block still runs the lock cleanup.
            RunJobObjectActionResponse locked = lockResources.run(request);
            if (!locked.isOk()) {
                item.setReason(locked.getReason() == null ? null : locked.getReason().toString());
                return JobExecutionStep.STATE.FAILED;
            }
        }
        // Each pass checks the stop flag before acting. For example, a stop during INITIAL_PHASE
        // sets FINISH and returns STOPPED with no further copy. A stop during
        // REAL_TIME_REPLICATION sets STOP_DATA_CAPTURE and falls through to the switch. Items
        // already in STOP_DATA_CAPTURE, FINISH or FAILED keep their state.
        while (true) {
            if (context.isStopped() && item.getState() != RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE
                    && item.getState() != RunRealtimeReplicationItem.STATE.FINISH && item.getState() != RunRealtimeReplicationItem.STATE.FAILED) {
                item.setState(item.getState() == RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION
                        ? RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE : RunRealtimeReplicationItem.STATE.FINISH);
                if (item.getState() == RunRealtimeReplicationItem.STATE.FINISH) {
                    return JobExecutionStep.STATE.STOPPED;
                }
            }
            alerter.info("real-time replication of " + item.getExecutionStepMetadata().getSrcInfo().getName() + ": " + item.getState());
            switch (item.getState()) {
                case CHECK_REPLICA:
                    // A failed check of source VM and replica ends the run as FAILED on the next
                    // pass, with no reason set on the item.
                    item.setState(realtimeReplicationJobService.checkStatusSourceVmAndReplicaVm((JobObject) context.getSourceObject())
                            ? RunRealtimeReplicationItem.STATE.INITIAL_PHASE : RunRealtimeReplicationItem.STATE.FAILED);
                    break;
                case INITIAL_PHASE:
                    // The initial copy passes false and the synchronisation passes true; a stopped
                    // copy yields FINISH and any other failure yields FAILED with the copy's
                    // reason.
                    item.setState(nextAfterCopy(replicationAction.run(new ReplicationAction.ReplicationRequest(request, false)),
                            RunRealtimeReplicationItem.STATE.SYNC_PHASE, item));
                    break;
                case SYNC_PHASE:
                    item.setState(nextAfterCopy(replicationAction.run(new ReplicationAction.ReplicationRequest(request, true)),
                            RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION, item));
                    // the data capture started with the synchronisation: a stop during it also stops the capture
                    if (item.getState() == RunRealtimeReplicationItem.STATE.FINISH) {
                        item.setState(RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE);
                    }
                    break;
                case REAL_TIME_REPLICATION:
                    // RUNNING is reported each time this state is entered. replicate blocks until
                    // a stop or a failed session and returns the next state.
                    request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
                    item.setState(replicate(request, context));
                    break;
                case STOP_DATA_CAPTURE:
                    TransporterHost journalServiceTransporter = getJournalServiceTransporter(request);
                    // A missing journal service transporter counts as a failed stop. A failed stop
                    // leaves the item FAILED, so the next pass returns FAILED rather than STOPPED.
                    RunRealtimeReplicationItem.STATE result = journalServiceTransporter == null ? RunRealtimeReplicationItem.STATE.FAILED
                            : realtimeReplicationJobService.stopDataCapture(request, journalServiceTransporter);
                    if (result == RunRealtimeReplicationItem.STATE.FAILED) {
                        item.setState(RunRealtimeReplicationItem.STATE.FAILED);
                    } else {
                        return JobExecutionStep.STATE.STOPPED;
                    }
                    break;
                case FINISH:
                    // Only reached when a copy reported itself stopped; the context's stop flag
                    // decides between STOPPED and SUCCEEDED.
                    return context.isStopped() ? JobExecutionStep.STATE.STOPPED : JobExecutionStep.STATE.SUCCEEDED;
                case FAILED:
                default:
                    return JobExecutionStep.STATE.FAILED;
            }
        }
    }

    /** the transporter is found through the replica's location, read in one session */
    private TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) throws Exception {
        // One-element array because the lambda cannot assign a local. The id read inside gr.read
        // is looked up again with gr.get after the read returns, and that result is what the
        // caller gets; a null read gives null.
        TransporterHost[] journalService = new TransporterHost[1];
        gr.read(() -> journalService[0] = realtimeReplicationJobService.getJournalServiceTransporter(request));
        return journalService[0] == null ? null : gr.get(TransporterHost.class, journalService[0].getId());
    }

    /**
     * Maps a copy result to the next state: ok gives next, stopped gives FINISH, anything else
     * gives FAILED and stores the reason, or null if the copy gave none.
     */
    private static RunRealtimeReplicationItem.STATE nextAfterCopy(ReplicationAction.ReplicationResponse response, RunRealtimeReplicationItem.STATE next,
            RunRealtimeReplicationItem item) {
        RunJobObjectActionResponse copy = response.getRunJobObjectActionResponse();
        if (copy.isOk()) {
            return next;
        }
        if (copy.isStopped()) {
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        item.setReason(copy.getReason() == null ? null : copy.getReason().toString());
        return RunRealtimeReplicationItem.STATE.FAILED;
    }

    /**
     * Keeps the data capture session under watch until the job is stopped or the session fails.
     */
    private RunRealtimeReplicationItem.STATE replicate(RunJobObjectActionRequest request, JobObjectRunContext context) {
        // A new daemon status thread per call, so it cannot keep the JVM alive. It is stopped in
        // the finally block on every exit, including a stop or a failed session.
        CheckStatusThread statusThread = new CheckStatusThread(request, runAsService, realtimeReplicationJobService,
                BasicAccountInfo.createSystem(), gr);
        statusThread.setDaemon(true);
        statusThread.start();
        // Compared by identity, so the RPO is updated once per new response object rather than
        // every interval. If the status thread hands back the same response on three checks,
        // updateCurrentRpo runs once.
        GetSessionStatusResponse polled = null;
        try {
            while (true) {
                if (context.isStopped()) {
                    return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
                }
                GetSessionStatusResponse status = statusThread.getResponse();
                // A null response means no poll has finished yet and counts as healthy.
                if (status != null && !status.isSuccessful()) {
                    alerter.info("real-time replication session of " + context.getSrcInfo().getName() + " ended");
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
                // after each status poll the replica's RPO is read from the journal service and checked against the job's objective
                if (status != null && status != polled) {
                    polled = status;
                    updateCurrentRpo(request);
                }
                // A stop or session failure is noticed within about one interval, five seconds, of
                // the next check.
                Utils.sleepPeacefully(REPLICATION_CHECK_INTERVAL_MS);
            }
        } finally {
            statusThread.setStopped();
        }
    }

    /**
     * Errors are logged and swallowed, so a failed RPO update never ends the replication loop.
     */
    private void updateCurrentRpo(RunJobObjectActionRequest request) {
        try {
            TransporterHost journalServiceTransporter = getJournalServiceTransporter(request);
            if (journalServiceTransporter != null) {
                realtimeReplicationJobService.updateCurrentRpo((JobObject) request.getContext().getSourceObject(), journalServiceTransporter, true, null);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * With no step found, the step service is not called, but the run statistics still get the
     * state. Errors are logged so the finally block in runReplication goes on to removeRunner.
     */
    private void reportFinalState(RunRealtimeReplicationItem item, JobExecutionStep.STATE state) {
        try {
            JobExecutionStep step = jobExecutionStepService.getStep(item.getExecutionStepMetadata().getExecutionStepId());
            if (step != null) {
                jobExecutionStepService.reportStepProgress(new ReportStepProgressRequest().setJobExecutionStep(step).setState(state));
            }
            item.getJobObjectRunContext().getParentContext().getJobRunStatistics()
                    .reportJobObjectState(item.getExecutionStepMetadata().getExecutionStepId(), state);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
