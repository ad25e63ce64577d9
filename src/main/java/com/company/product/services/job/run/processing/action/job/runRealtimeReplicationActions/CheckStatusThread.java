/*
 * Runs a background polling loop under the given account through RunAsService. The loop wakes
 * every 5 seconds, and every 30 seconds it reloads the job object and asks
 * RealtimeReplicationJobService for the replication session status, keeping the latest result. It
 * ends when setStopped is called, when the request context reports stopped, or when a stored
 * status is unsuccessful. Callers start the thread, read the result through getResponse and later
 * call setStopped.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.Utils;

public class CheckStatusThread extends Thread {
    private static final long CHECK_STATE_INTERVAL = 5 * 1000L;
    private static final long GET_SESSION_STATUS_INTERVAL = 30 * 1000L;
    /**
     * Volatile so that a setStopped call from another thread is seen by the loop at its next
     * check.
     */
    private volatile boolean exit = false;
    private RunJobObjectActionRequest runJobObjectActionRequest;
    private RunAsService runAsService;
    private RealtimeReplicationJobService realtimeReplicationJobService;
    private BasicAccountInfo accountInfo;
    private GenericResolver gr;

    /**
     * Last status fetched; it stays null until a job object with a session id is found and the
     * call returns.
     */
    private GetSessionStatusResponse response;

    public CheckStatusThread(final RunJobObjectActionRequest runJobObjectActionRequest,
                             final RunAsService runAsService,
                             final RealtimeReplicationJobService realtimeReplicationJobService,
                             final BasicAccountInfo accountInfo,
                             final GenericResolver gr) {
        this.runJobObjectActionRequest = runJobObjectActionRequest;
        this.runAsService = runAsService;
        this.realtimeReplicationJobService = realtimeReplicationJobService;
        this.accountInfo = accountInfo;
        this.gr = gr;
    }

    @Override
    public void run() {
        runAsService.runAsNoException(() -> {
            long slept = 0L;

            // Sleeps are counted rather than timed, so a status poll happens after six 5-second
            // sleeps (30000 ms), while the stop conditions are checked after every sleep.
            do {
                Utils.sleepPeacefully(CHECK_STATE_INTERVAL);
                // Checked right after sleeping, so a stop request skips any pending poll.
                if (shouldStop()) return;
                slept += CHECK_STATE_INTERVAL;

                if (slept >= GET_SESSION_STATUS_INTERVAL) {
                    try {
                        final JobObject jobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());

                        // Without a session id there is nothing to query, so the previous response
                        // is kept.
                        if (jobObject != null && jobObject.getRealtimeSessionId() != null) {
                            final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

                            final GetSessionStatusResponse getSessionStatusResponse = realtimeReplicationJobService.getSessionStatus(
                                    jobObject,
                                    sourceItem,
                                    runJobObjectActionRequest.getJobObjectRunListener().getProgressListener());

                            response = getSessionStatusResponse;
                        }
                    } catch (Exception ex) {
                        // Failures are printed and swallowed so the loop keeps running; the
                        // counter still resets, so the next attempt waits another 30 seconds.
                        ex.printStackTrace();
                    }

                    slept = 0L;
                }

            } while (!shouldStop());
        }, accountInfo);
    }

    private boolean shouldStop() {
        // An unsuccessful status ends the loop and leaves that response readable through
        // getResponse.
        return exit || runJobObjectActionRequest.getContext().isStopped() || (response != null && !response.isSuccessful());
    }

    public void setStopped() {
        exit = true;
    }

    public GetSessionStatusResponse getResponse() {
        return response;
    }
}
