/*
 * Base for tape job events: each event is tied to its job's id, and a tape device's type can be
 * turned into a localized label for event text.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Base class for Tape job related events.
 */
public abstract class AbstractTapeJobEvent extends AbstractJobEvent {
    /**
     * Constructor.
     * @param job       the job
     */
    protected AbstractTapeJobEvent(Job job) {
        // Only the job's id goes into the event's job info, so job must be non-null.
        setJobInfo(EventJobInfo.create(job.getId()));
    }

    /**
     * Returns the label as Object so it can be passed straight in as a message argument.
     */
    protected Object getDeviceType(TapeDevice tapeDevice) {
        if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType()) {
            return i18nKey("common.type.tapestandalonedrive");
        } else if (TapeDevice.TYPE.TAPE_LIBRARY == tapeDevice.getType()) {
            return i18nKey("common.type.tapelibrary");
        }
        // Any other type, null included, fails here, and so does the constructor of any event that
        // calls this method.
        throw new FeatureNotSupportedException("Tape device type '" + tapeDevice.getType() + "' unsupported.");
    }

}
