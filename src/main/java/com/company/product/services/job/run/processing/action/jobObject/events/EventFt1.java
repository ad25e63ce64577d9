/*
 * Builds a persistent warning or error event for a job action. It lists the affected VM names as
 * one comma-separated reason inside the description. It sets job info but no related VIDs.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * FT event listing the affected VM names.
 */
@EventObject(uuid = "8A8380814F07F854014F085F48BF0009", id = "ft1", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventFt1 extends AbstractJobEvent {
    private static final String SEPARATOR = ", ";

    // vmNames must be non-null, because String.join throws NullPointerException on a null array; a
    // null element appears as "null". With {"vm1", "vm2"} the reason reads "vm1, vm2", and an
    // empty array gives an empty list.
    public EventFt1(final Job job, final Object actionName, final String[] vmNames) {
        // reason is: name,...,name
        final I18nKey reason = i18nKey("notification.ft.reason", String.join(SEPARATOR, vmNames));

        setL7Title("notification.ft1.title", InventoryTypeService.toVid(job), job.getName());
        setL7Description("notification.ft1.text", actionName, InventoryTypeService.toVid(job), job.getName(), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
    }

}
