/*
 * A persisted error event that links a tape device with a transporter host. The device alone is
 * the event subject, while the description cites the vid and name of both the host and the device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7712",
        id = "error184",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError184 extends AbstractTapeEvent {

    public EventError184(final Job job,
                         final TapeDevice tapeDevice,
                         final TransporterHost th) {
        // Uses the constructor without a cartridge, so the device supplies id, rParam and the
        // single related vid; the host is not added as a related entity.
        super(job, tapeDevice);
        setL7Title("notification.error184.title", capitalize("common.type.transporter"));
        // th must be non-null, since toVid and getName are called on it directly.
        setL7Description("notification.error184.text", InventoryTypeService.toVid(th), th.getName(), InventoryTypeService.toVid(tapeDevice), tapeDevice.getName());
    }

}
