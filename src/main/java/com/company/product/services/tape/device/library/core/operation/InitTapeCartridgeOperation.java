/*
 * Initializes a cartridge that is already inserted in a library drive. It marks the cartridge
 * WRITING, builds the plugin's initialize request from the library, drive and previous cartridge
 * UUID, and runs it with calibration retry, which the request's stop listener can interrupt. On
 * success it records the request's new and previous UUIDs and the library block size. On any
 * failure it derives the cartridge state and alarm from error info, records the failed initialize
 * with a write-protect flag, raises a cartridge alarm and rethrows the alert text. Unlike erase,
 * it takes no locks, registers no operation and moves no cartridge.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /* 2h = 7200s */
    private static final int DEFAULT_TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;
    /**
     * Seconds between readiness checks while the drive calibrates. It is passed to the retry
     * helper and is also the number shown in the calibrating log message.
     */
    private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

    public void run(InitTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        // No load is done here, so the drive is only the one the cartridge currently sits in.
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        try {
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(), StringUtils.toString(cartridge));
            // update status
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
            InitializeCartridgeRequest icr = tapeLibraryPluginService.createTapeInitiatingRequest(library, drive, request.getPreviousCartridgeUuid());
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.requests", StringUtils.toString(icr));
            TapeLibraryService pluginLibrary = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            // cartridge is reassigned above and in the catch block, so this final copy is what the
            // logging lambda captures.
            TapeCartridge initCartridge = cartridge;
            // The request's stop listener is passed through, so a waiting caller can stop the
            // calibration wait.
            TapeCalibrationRetry.initWithCalibrationRetry(
                    ()->pluginLibrary.initializeCartridge(icr),
                    request.getStopListener(),
                    DEFAULT_TAPE_DRIVE_READY_TIMEOUT_SEC,
                    TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
                    ()->alerter.l7info(Options.prefixedBy(library, drive, initCartridge),
                            "services.tape.cartridge.init.calibrating",
                            TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep);
            // The library's block size is stored with the cartridge as part of a successful
            // initialize.
            cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, icr.getCartridgeUuid(), icr.getPreviousCartridgeUuid(), library.getBlockSize());
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, drive, cartridge),"services.tape.cartridge.init.failed", Utils.getDescription(t));
            alerter.error(t);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);
            // special state
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            // The write-protect check is passed into the failed-initialize update rather than set
            // separately.
            tapeCartridgeService.updateOnFailedInitialize(cartridge, stateInfo, isFailedByWriteProtected(t));
            createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
            // Only the alert text from error info reaches the caller. The original throwable was
            // logged above.
            throw new TapeLibraryServiceException(response.getAlert());
        }
    }
}
