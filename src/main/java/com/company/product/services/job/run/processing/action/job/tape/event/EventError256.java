/*
 * Builds the saved "error256" job event, which can be raised as an error or a warning, about a
 * tape device used by a job. The constructor attaches the job's id, then fills both the title key
 * and the text key with the device's name.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Event "error256" raised by the job run engine.
 */
@EventObject(uuid = "C94860F932E654065EA8B6C8D0A6E182", id = "error256", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError256 extends AbstractJobEvent {

    // Neither the job nor the tape device may be null, because the job's id and the device's name
    // are read right away. Only the device's name is kept, not the device object.
    public EventError256(final Job job, final TapeDevice tapeDevice) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error256.title", tapeDevice.getName());
        setL7Description("notification.error256.text", tapeDevice.getName());
    }
}
