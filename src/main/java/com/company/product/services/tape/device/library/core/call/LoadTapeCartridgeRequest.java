/*
 * Holds the parameters for moving a tape cartridge into a drive: the cartridge, the target drive
 * index and two flags, on top of the settings inherited from AbstractMoveTapeCartridgeRequest.
 * Three static factories build requests for discovery, for direct operations and for jobs. All
 * three make the request synchronous, and they differ in locking, retry, thread binding and error
 * handling. Every setter here returns this, so calls can be chained.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

public class LoadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest
{
    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public static LoadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge tapeCartridge,
                                                                     Integer toDriveIndex,
                                                                     boolean desiredValue,
                                                                     ErrorInfoRequest.ACTION errorAction,
                                                                     StopListener stopListener)
    {
        // Discovery is the only factory that sets retry, the desired value and a stop listener;
        // locking is skipped unconditionally.
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        // toDriveIndex is auto-unboxed into the int setter, so a null Integer throws
        // NullPointerException here and in the other two factories.
        request.setToDriveIndex(toDriveIndex);
        request.setSkipLocking(true);
        request.setDesiredValue(desiredValue);
        request.setErrorAction(errorAction);
        request.setRetry(true);
        request.setStopListener(stopListener);

        return request;
    }

    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public static LoadTapeCartridgeRequest createRequestForOperation(TapeCartridge tapeCartridge,
                                                                     Integer toDriveIndex,
                                                                     @N ErrorInfoRequest.ACTION errorAction)
    {
        // Retry, stop listener and desired value keep their defaults, so desiredValue stays false
        // for operation requests.
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToDriveIndex(toDriveIndex);
        request.setSkipLocking(true);
        request.setErrorAction(errorAction);

        return request;
    }

    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public static LoadTapeCartridgeRequest createRequestForJob(Job job,
                                                               TapeCartridge tapeCartridge,
                                                               Integer toDriveIndex)
    {
        // No error action is set here, unlike the other two factories.
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setJob(job);
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToDriveIndex(toDriveIndex);
        // Only job requests are bound to the calling thread.
        request.setBindToThread(true);
        // Locking is skipped only when a job is given; a null job passes false, so that request
        // does not skip locking.
        request.setSkipLocking(job != null);

        return request;
    }
    //    ----------------------------------------------------------------------------------------------------------------------------------------

    // Parameters
    private TapeCartridge tapeCartridge;
    /**
     * Stored as a primitive int, so a request that never sets it reads drive index 0.
     */
    private int           toDriveIndex;
    /**
     * Among the factories only createRequestForDiscovery sets this; the others leave it false.
     */
    private boolean       desiredValue;
    /**
     * No factory touches this flag; it starts false and changes only through setMoveIssued.
     */
    private boolean       moveIssued;

    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public TapeCartridge getTapeCartridge()
    {
        return tapeCartridge;
    }

    public LoadTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge)
    {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public int getToDriveIndex()
    {
        return toDriveIndex;
    }

    public LoadTapeCartridgeRequest setToDriveIndex(int toDriveIndex)
    {
        this.toDriveIndex = toDriveIndex;
        return this;
    }

    public boolean isDesiredValue()
    {
        return desiredValue;
    }

    public LoadTapeCartridgeRequest setDesiredValue(boolean desiredValue)
    {
        this.desiredValue = desiredValue;
        return this;
    }

    public boolean isMoveIssued()
    {
        return moveIssued;
    }

    public LoadTapeCartridgeRequest setMoveIssued(boolean moveIssued)
    {
        this.moveIssued = moveIssued;
        return this;
    }
}
