/*
 * Upgrades a batch of remote transporter hosts, each paired with a tenant id string, and records
 * the result on the last auto-update execution. run sorts the hosts with canBeUpgraded and raises
 * an alarm for each host that cannot be upgraded. It then starts one thread per upgradable host,
 * with at most 20 running at once, and waits on a latch for them unless the progress listener is
 * stopped. The worker threads share a TransporterAutoUpdateContext holding a running counter, the
 * latch, a progress counter and the synchronized list of successful hosts. run's finally block
 * turns failure, stop or success into the service state and the execution outcome.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation to update remote transporters in the installation.
 */
@Component
public class UpdateRemoteTransportersOperation extends AbstractOperation {

    /** Transporter service */
    @Autowired
    private TransporterService transporterService;

    /** Integration service */
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /** Auto update execution service **/
    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    /** Max concurrent remote transporter upgrading */
    private static final int SAME_TIME_UPGRADE_TRANSPORTERS_MAX = 20;

    /** Task check queue frequency in ms */
    private static final int CHECK_QUEUE_TASK_FREQUENCY = 5000;

    /** Wait after remote transporter upgrading in ms */
    private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING = 15000;

    /** Wait after remote transporter upgrading retries number */
    private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES = 20;


    /**
     * Runs the update remote transporter operation.
     * Failures are reported and recorded in the execution, not rethrown.
     * 
     * @param transporterHosts
     * @throws AutoUpdateServiceException
     */
    public void run(final Collection<Map.Entry<TransporterHost, String>> transporterHosts)
            throws AutoUpdateServiceException {

        // A non-null failureReason, or an operation that was never created, makes the finally
        // block record the run as FAILED.
        String failureReason = null;
        Operation operation = null;
        AutoUpdateExecution execution = null;
        // The total is taken up front, so the execution counts every host passed in, including
        // non-upgradable ones and ones never started after a stop.
        int transporterCount = transporterHosts.size();

        // Synchronized because worker threads started by runUpgrade add to this list at the same
        // time.
        List<TransporterHost> successfulList = Collections.synchronizedList(new ArrayList<TransporterHost>());

        // Start time of the run, later passed to finishExecution.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        try {

            ProgressListener pl = getProgressListener();

            operation = new AutoUpdateOperation(
                    Lang.get("autoupdate.operation.update.remote.transporters.name"), pl);

            // Holding LOCK across the validity check and the state change keeps another caller
            // that syncs on LOCK from passing the check in between.
            synchronized (LOCK) {
                ensureValidStateForCreate();
                autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS,
                        null, pl);
            }

            operationService.registerUnique(AUTO_UPDATE_VID, operation);

            // May be null; the finally block then skips both finishing the execution and the final
            // state update.
            execution = autoUpdateExecutionService.getLastExecution();

            List<Map.Entry<TransporterHost, String>> cannotBeUpgraded = new ArrayList<>();
            List<Map.Entry<TransporterHost, String>> canBeUpgraded = new ArrayList<>();

            transporterHosts.forEach(it -> {
                if (!canBeUpgraded(it.getKey())) {
                    cannotBeUpgraded.add(it);
                } else {
                    canBeUpgraded.add(it);
                }
            });

            // Runs synchronously and only raises alarms, so it finishes before any upgrade thread
            // starts.
            processNonUpgradableTransporters(cannotBeUpgraded, pl);
            // Blocks until every started upgrade thread has counted down the latch, unless the
            // listener was stopped.
            processUpgradableTransporters(canBeUpgraded, pl, successfulList);

            if (operation.isStopped()) {

                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersStoppedEvent(
                        successfulList, operation.getDurationSeconds()));

            } else {

                // The sleep after this report gives the 100% time to be reached before the
                // finished event is raised.
                pl.report(100); // report 100% completed

                Thread.sleep(1000); // wait for the 100% to be reached

                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersFinishedEvent(
                        successfulList, transporterHosts.size(), operation.getDurationSeconds()));
            }

        } catch (Throwable t) {
            // Catching Throwable also catches an InterruptedException from the waits, which is
            // then recorded as a failure.
            alerter.error(t);
            failureReason = Utils.getDescription(t);

        } finally {

            operationService.unregister(operation);

            AutoUpdateState.STATE state;
            AutoUpdateExecution.STATE executionState;
            // Failure gives COMPLETED/FAILED, a stopped operation gives ABSENT/STOPPED, and
            // anything else gives COMPLETED/SUCCEEDED.
            if (failureReason != null || operation == null) {
                state = AutoUpdateState.STATE.COMPLETED;
                executionState = AutoUpdateExecution.STATE.FAILED;

            } else {
                if (operation.isStopped()) {
                    state = AutoUpdateState.STATE.ABSENT;
                    executionState = AutoUpdateExecution.STATE.STOPPED;

                } else {
                    state = AutoUpdateState.STATE.COMPLETED;
                    executionState = AutoUpdateExecution.STATE.SUCCEEDED;
                }
            }

            // A separate try, so an error while recording the outcome is reported and not thrown
            // out of the finally block.
            try {

                if (execution != null) {
                    autoUpdateExecutionService.finishExecution(execution, executionState, now,
                            failureReason, successfulList.size(), transporterCount);

                    autoUpdateService.updateState(state, failureReason, null, execution.getId(),
                            successfulList.size(), transporterCount);
                }

            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Hosts with auto-update disabled get no alarm. EventError240 is used only when runtime info
     * exists, upgrade via API is not supported and the password is non-empty. Every other case
     * gets EventError373 with a null value.
     */
    private void processNonUpgradableTransporters(List<Map.Entry<TransporterHost, String>> transporterHosts,
            ProgressListener pl) {
        for (Map.Entry<TransporterHost, String> entry : transporterHosts) {
            TransporterHost th = entry.getKey();
            RuntimeInfo runtimeInfo = th.getRuntimeInfo();
            if (th.isAutoUpdateDisabled()) {
                continue;
            }
            AbstractEvent event;
            if (runtimeInfo != null) {
                if (!TransporterVersionService.supportsUpgradeViaApi(th)) {
                    if (StringUtils.isEmpty(runtimeInfo.getPassword())) {
                        event = new EventError373(th, (Integer) null);
                    } else {
                        event = new EventError240(th);
                    }
                } else {
                    event = new EventError373(th, (Integer) null);
                }
            } else {
                event = new EventError373(th, (Integer) null);
            }
            // Copied into a variable that is never reassigned, so the anonymous closure below can
            // use it.
            AbstractEvent alarm = event;

            // The alarm is raised inside a RunAsClosure for the tenant id paired with this host.
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, alarm);
                    return null;
                }
            }.runAsNoException(entry.getValue());
        }
    }

    private void processUpgradableTransporters(Collection<Map.Entry<TransporterHost, String>> transporterHosts,
            ProgressListener pl, List<TransporterHost> successfulList) throws InterruptedException {

        int count = transporterHosts.size();
        if (count == 0) {
            return;
        }

        // progressPerItem uses integer division. With 3 hosts each adds 33, and starting from 1
        // the total reaches 100. With 7 hosts each adds 14, giving 99. With more than 100 hosts
        // each adds 0.
        TransporterAutoUpdateContext context = new TransporterAutoUpdateContext(100 / count, new CountDownLatch(count),
                successfulList, pl);

        // Reports the counter's starting value of 1 before any thread runs.
        pl.report(context.progress.get());

        for (Map.Entry<TransporterHost, String> pair : transporterHosts) {
            // Hosts after a stop are never started, so their latch counts never reach zero. That
            // is why the await below is skipped when stopped.
            if (pl.isStopped()) {
                break;
            }

            TransporterHost th = pair.getKey();
            String targetTid = pair.getValue();

            // runUpgrade raises runningCount before starting the thread, so the throttle check
            // below already counts this task.
            runUpgrade(th, targetTid, context);

            int runningCountCurrent = context.runningCount.get();

            // Throttles to SAME_TIME_UPGRADE_TRANSPORTERS_MAX running tasks. It polls every 5
            // seconds and logs the current count until a thread finishes and lowers it.
            while (runningCountCurrent >= SAME_TIME_UPGRADE_TRANSPORTERS_MAX) {
                alerter.l7info("autoupdate.update.remote.transporter.waiting.in.queue",
                        new Object[] { runningCountCurrent });
                Thread.sleep(CHECK_QUEUE_TASK_FREQUENCY);
                runningCountCurrent = context.runningCount.get();
            }
        }

        // When stopped, the method returns without waiting. Threads already started keep running
        // and may still add to successfulList.
        if (!pl.isStopped()) {
            context.latch.await();
        }
    }

    /**
     * Raises runningCount, then starts a new thread for the upgrade. The thread's finally block
     * lowers the count, counts down the latch and adds this host's share of progress, whatever the
     * outcome.
     */
    private void runUpgrade(TransporterHost th, String targetTid, TransporterAutoUpdateContext context) {
        context.runningCount.incrementAndGet();

        Runnable upgradeTask = () -> {
                    // A new thread gets the tenant id of the thread that built the context, since
                    // masterTid was captured there.
                    MultitenancyInfoService.setTenantIdentifier(context.masterTid);

                    try {
                        alerter.l7info("autoupdate.update.remote.transporter.start", new Object[] { th.getName() });

                        // In multitenancy mode the upgrade and a single accessibility check run as
                        // the target tenant, with no retry loop. The Boolean result tells whether
                        // to record success.
                        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                            boolean success = new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    upgradeTransporter(th);

                                    TransporterHost localTh = gr.reattach(th);

                                    if (!localTh.isAccessible()) {
                                        alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE,
                                                new EventError373(th,
                                                        Lang.get("autoupdate.update.remote.transporter.inaccessible")));

                                        return (T) Boolean.FALSE;
                                    }

                                    return (T) Boolean.TRUE;
                                }

                            }.runAs(targetTid);

                            if (success) {
                                context.successfulList.add(th);
                            }

                        } else {
                            upgradeTransporter(th);

                            TransporterHost localTh = gr.reattach(th);

                            // With 20 retries, the pre-decrement allows at most 19 sleeps of 15
                            // seconds, about 4 min 45 s, before the host is judged inaccessible.
                            int retries = WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES;
                            // Each pass reattaches the host to get a fresh accessibility state.
                            while (!localTh.isAccessible() && --retries > 0) {
                                Thread.sleep(WAIT_REMOTE_TRANSPORTER_UPGRADING);
                                localTh = gr.reattach(th);
                            }

                            if (!localTh.isAccessible()) {
                                alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th,
                                        Lang.get("autoupdate.update.remote.transporter.inaccessible")));

                            } else {
                                context.successfulList.add(th);
                            }
                        }

                    } catch (Throwable t) {
                        // Any error is logged and turned into an EventError373 alarm with its
                        // description, and the host is not counted as successful.
                        alerter.error(t);
                        String reason = Utils.getDescription(t);
                        alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th, reason));

                    } finally {

                        alerter.l7info("autoupdate.update.remote.transporter.end", new Object[] { th.getName() });

                        // Done in finally so the latch always reaches zero for started tasks and
                        // the await in processUpgradableTransporters returns even when upgrades
                        // fail.
                        context.runningCount.decrementAndGet();
                        context.latch.countDown();
                        int value = context.progress.addAndGet(context.progressPerItem);
                        // Clamped because the running total can go above 100 only through
                        // rounding; with per-item shares summed from 1 it normally stays at or
                        // below 100.
                        context.pl.report(Math.min(value, 100));
                    }
                };

        new Thread(upgradeTask).start();
    }

    /**
     * True when auto-update is enabled and the host either is neither GENERIC nor VMAGENT, or
     * supports upgrade via API.
     */
    private boolean canBeUpgraded(TransporterHost th) {
        return !th.isAutoUpdateDisabled()
                && (!(TransporterHost.TYPE.GENERIC.equals(th.getType())
                        || TransporterHost.TYPE.VMAGENT.equals(th.getType()))
                        || TransporterVersionService.supportsUpgradeViaApi(th));
    }

    /**
     * Upgrade transporter.
     *
     * @param th
     * @throws TransporterServiceException
     */
    private void upgradeTransporter(TransporterHost th) throws TransporterServiceException {
        // Builds a discover request that forces an upgrade of an outdated transporter.
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(th)
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED).setForceUpgrade(true);
        // Runs synchronously, so the reattach and accessibility check that follow see the result
        // of the upgrade.
        discoverRequest.setAsync(false).setSkipOnLockFail(true);
        transporterService.discover(discoverRequest);
    }

    // --------------------------------------------------------------------------
    // TransporterAutoUpdateContext
    // --------------------------------------------------------------------------

    private static class TransporterAutoUpdateContext {
        /**
         * Share added to progress as each task ends, computed as 100 / count.
         */
        final int progressPerItem;
        final ProgressListener pl;
        final CountDownLatch latch;
        /**
         * Number of upgrade threads started and not yet finished, read by the throttle loop.
         */
        final AtomicInteger runningCount = new AtomicInteger(0);
        /**
         * Starts at 1 to match the first report made before any thread runs.
         */
        final AtomicInteger progress = new AtomicInteger(1);
        /**
         * Captured when the context is built on the calling thread, so worker threads can restore
         * that tenant.
         */
        final String masterTid = MultitenancyInfoService.getTenantIdentifier();
        final List<TransporterHost> successfulList;

        public TransporterAutoUpdateContext(int progressPerItem, CountDownLatch latch,
                List<TransporterHost> successfulList, ProgressListener pl) {
            this.progressPerItem = progressPerItem;
            this.latch = latch;
            this.successfulList = successfulList;
            this.pl = pl;
        }
    }
}
