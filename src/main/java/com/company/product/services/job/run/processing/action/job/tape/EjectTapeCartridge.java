/*
 * Post-run step for tape jobs that handles the cartridge left in the drive used by the run. It
 * resolves the device and drive ids stored in TapeCartridgeExecutionOrderState and asks the tape
 * cartridge service which cartridge is inserted. For backup copies to tape it updates that
 * cartridge's free space, then has the device's job integration move it. Failures of those
 * cartridge calls are only logged, while errors before them produce a failed response.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component (EjectTapeCartridge.BEAN_NAME)
@Scope (ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EjectTapeCartridge extends AbstractJobTapeAction implements SupportsPostRun {

    public static final String BEAN_NAME = "EjectTapeCartridge";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {

        try {

            Job job = gr.reattach(request.getContext().getJob());
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext()
                            .getActionState(TapeCartridgeExecutionOrderState.class);
            TapeDevice currentDevice = InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid());
            Drive currentDrive = InventoryUtils.get(gr, tapeCartridgeState.getDriveVid());

            //device or drive not found
            if (currentDevice == null || currentDrive == null) {
                return RunJobActionResponse.succeeded();
            }

            TapeCartridge targetCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(currentDrive);
            // An empty drive needs nothing moved.
            if (targetCartridge != null) {

                try {
                    // Free space is only updated for backup-copy-to-tape jobs, and before the move
                    // call that receives the same cartridge.
                    if (job.isBackupCopyToTape()) {
                        tapeService.getTapeDeviceJobServiceIntegration(currentDevice)
                                        .updateTapeFreeSpace(currentDrive, targetCartridge);
                    }

                    tapeService.getTapeDeviceJobServiceIntegration(
                                                                   currentDevice)
                                    .moveCartridgeAfterJobRunFinish(job, targetCartridge);
                } catch (Throwable t2) {
                    // A failed update or move is logged but still ends in success, so cartridge
                    // handling does not fail the post-run.
                    alerter.error(t2);
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(
                                               Lang.toKey("services.tape.job.eject.tape.cartridge.failed"));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 2;
    }
}
