/*
 * Persistent event about an action on a tape device within a job. The device is the related
 * object, the title names the job, and the description gives the device's name, its type label and
 * the action name.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C909434550134420155013442620006", id = "joex2", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants
        .SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex2 extends AbstractTapeJobEvent {

    public EventJoex2(Job job, TapeDevice tapeDevice, Object deviceActionName) {
        super(job);
        setRelatedVids(InventoryTypeService.toVid(tapeDevice));
        setL7Title("notification.joex2.title", InventoryTypeService.toVid(job), job.getName());
        // getDeviceType throws for device types other than standalone drive and library, so
        // building this event fails for them.
        setL7Description("notification.joex2.text", CommonUtils.getNoneOnEmptyName(tapeDevice), getDeviceType(tapeDevice), deviceActionName);
    }

}
