/*
 * Persistent event about a copy of a source object that refers to a time period. The source object
 * is the related object, and the period appears only in the description.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C909434550134420155013442620001", id = "joex32", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants
        .SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex32 extends AbstractTapeJobEvent {

    public EventJoex32(Job job, Identifiable sourceBo, long timePeriod) {
        super(job);
        setRelatedVids(InventoryTypeService.toVid(sourceBo));
        // The title is built from a capitalized copy label, the source object's name and a backup
        // label.
        setL7Title("notification.joex32.title", capitalize("common.copy"), sourceBo.getName(), i18nKey("common.backup"));
        // The period is formatted by RenderingUtils.prettyMilliseconds before it is inserted.
        setL7Description("notification.joex32.text", RenderingUtils.prettyMilliseconds(timePeriod));
    }

}
