/*
 * Refreshes the tape hardware behind a job's target storage before the main run. The first job
 * object's target storage decides the path. A tape device is refreshed with onDevice true, so a
 * detached or busy device fails the action. A media pool expands to its devices, each refreshed
 * with onDevice false, where those states only raise alarms. Device state comes from getStateInfo
 * and tapeService.isRefreshing, and the refresh itself is delegated to the device's job
 * integration.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError256;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component (RefreshTapeDevice.BEAN_NAME)
@Scope (ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshTapeDevice extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshTapeDevice";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {

            Job job = request.getContext().getJob();

            // Reads the job's first object inside the closure given to gr.readAndReturn, after
            // reattaching the job there; the result is cast unchecked to JobObject.
            JobObject firstJo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job localJob = gr.reattach(job);
                    return (T) localJob.getObjects().get(0);
                }
            });

            // Without a first object there is no target storage to refresh, so the action is
            // skipped.
            if (firstJo == null) {
                return RunJobActionResponse.skipped();
            }

            TargetTapeBackupStorage targetStorage = InventoryUtils.get(gr, firstJo.getTargetStorageVid());

            // A device target is refreshed strictly; any other target is cast to TapeMediaPool,
            // and a storage of neither kind fails the cast, which the catch below turns into
            // success.
            if (tapeService.isDevice(targetStorage)) {
                return refreshTapeDevice(job, (TapeDevice)targetStorage, true);
            } else {
                return refreshMediaPool((TapeMediaPool)targetStorage, job);
            }
        } catch (Throwable t) {
            // Errors here are logged and the action still succeeds, so a refresh problem does not
            // stop the job.
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    // onDevice decides how a detached or refreshing device is handled: true returns a failed
    // response, not retryable when detached and retryable when busy; false only raises the alarm
    // and then still asks for the refresh. Errors from the refresh itself are logged and reported
    // as success.
    private RunJobActionResponse refreshTapeDevice(Job job, TapeDevice tapeDevice, boolean onDevice) throws Throwable {
        try {
            if (!checkAttached(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError256(job, tapeDevice));
                if (onDevice) {
                    return RunJobActionResponse
                                    .failed(Lang.toKey(
                                                       "services.tape.job.refresh.tape.device.detached.or.inconsistent"))
                                    .setCanRetry(false);
                }
            } else if (tapeService.isRefreshing(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex2(job, tapeDevice, Lang.toKey("services.tape.device.lock.refresh")));
                if (onDevice) {
                    return RunJobActionResponse.failed(
                                                       Lang.toKey("services.tape.job.refresh.tape.device.busy")).setCanRetry(true);
                }
            }
            tapeService.getTapeDeviceJobServiceIntegration(tapeDevice)
                                            .refreshDeviceBeforeJobRun(job, tapeDevice);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(job, tapeDevice),
                                         "services.tape.job.refresh.tape.device.failed");
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    // Each device of the pool is refreshed with onDevice false, so each call ends in success and
    // the returned responses carry no failure; an empty pool also succeeds.
    private RunJobActionResponse refreshMediaPool(TapeMediaPool tapeMediaPool, Job job) throws Throwable {
        List<TapeDevice> tapeDevices = tapeService.getByMediaPool(tapeMediaPool);
        if (tapeDevices.size() == 1) {
            return refreshTapeDevice(job, tapeDevices.get(0), false);
        }

        for (TapeDevice tapeDevice : tapeDevices) {
            refreshTapeDevice(job, tapeDevice, false);
        }

        return RunJobActionResponse.succeeded();
    }

    private boolean checkAttached(TapeDevice tapeDevice) {
        return tapeDevice.getStateInfo().getAttached();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 2;
    }
}
