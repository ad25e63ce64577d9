/*
 * Runs a cartridge move supplied as a callback, retrying it after failures as the request allows,
 * and offers two helpers that read a stop listener. The move loop rethrows a
 * transporter-unavailable TapeException at once. It ends quietly after logging when the request
 * has been stopped. Any other failure is retried after the request's retry time until the retry
 * count reaches its maximum.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.library.core.call.AbstractMoveTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.operation.model.TapeCartridgeMovable;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import org.joda.time.Seconds;

public class AbstractMoveTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    protected void move(
        final String actionName,
        final TapeLibrary library,
        final TapeCartridgeContainer fromLocation,
        final TapeCartridgeContainer toLocation,
        final TapeCartridge cartridge,
        final AbstractMoveTapeCartridgeRequest request,
        final TapeCartridgeMovable tapeCartridgeMovable)
        throws Throwable
    {
        // count holds the retries already made. With maxRetry 3 the callback runs at most four
        // times: the fourth failure finds count equal to 3 and is rethrown.
        int count = 0;
        while (true)
        {
            try
            {
                tapeCartridgeMovable.move();
                break;
            }
            catch (Throwable t) {
                // This test comes before the stop and retry tests, so this reason is never retried
                // or swallowed, even for a stopped request.
                if (t instanceof TapeException && TapeConstants.REASON.TRANSPORTER_UNAVAILABLE == ((TapeException) t).getReason()) {
                    throw t;
                }
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    alerter.l7info(
                        Options.prefixedBy(library, fromLocation, toLocation, cartridge),
                        "services.tape.cartridge.move.stopped",
                        new Object[] { actionName, getStoppedReason(request.getStopListener())});
                    // The stop is only looked at after a failure. Breaking returns normally, so
                    // the caller sees no error although the move did not complete.
                    break;
                }
                if (request.isRetry()) {
                    if (count == request.getMaxRetry()) {
                        throw t;
                    }
                    count++;
                    // The retry time is in milliseconds and the message shows whole seconds, so
                    // 2500 is logged as 2.
                    alerter.l7info(
                        Options.prefixedBy(library, fromLocation, toLocation, cartridge),
                        "services.tape.cartridge.move.failed.and.retry",
                        new Object[] {
                            actionName,
                            Utils.getDescription(t),
                            count,
                            request.getMaxRetry(),
                            Seconds.seconds((int) (request.getRetryTime() / 1000)).getSeconds()
                        });
                    // An interrupted sleep throws InterruptedException, which leaves the method
                    // through its throws clause.
                    Thread.sleep(request.getRetryTime());
                } else {
                    throw t;
                }
            }
        }
    }

    /**
     * Unlike the stop test in move, this needs a ProgressListener; any other listener counts as
     * not stopped.
     */
    protected boolean isStopped(final StopListener stopListener) {
        return (
            stopListener != null &&
            stopListener instanceof ProgressListener &&
            stopListener.isStopped());
    }

    /**
     * Returns null when the listener is null or not a ProgressListener. Otherwise it returns the
     * first stopped reason as text, which the stop message in move logs.
     */
    protected String getStoppedReason(final StopListener stopListener) {
        return (
            stopListener != null &&
            stopListener instanceof ProgressListener ?
            ((ProgressListener) stopListener).getFirstStoppedReason().toString() : null);
    }
}
