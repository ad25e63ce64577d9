/*
 * Job event naming a source item and a transporter proxy host. The item's id and type uuid go to
 * the ParameterAware getters, and the event is tied to the job id and the item's vid. The title
 * describes the descriptor, the item and the source object. The description shows the proxy host
 * with a fixed reason text; no condition is involved.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    id = "ictnovpn2",
    isTransient = false,
    unique = true,
    uuid = "B7D28382CEED11EDAFA10242AC120002",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class SourceItemNotAvailableRunViaProxyAlarm extends AbstractJobEvent implements ParameterAware {

    // Source item id, returned as the left parameter.
    private Long lParam;
    private Long rParam;

    public SourceItemNotAvailableRunViaProxyAlarm(
        Job job,
        Identifiable sourceItem,
        String transporterProxyHost,
        JobTypeDescriptor descriptor
    ) {
        // Type info is taken from the source item instance, giving the uuid stored in rParam.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The title and description keys use the novpn2 prefix, which differs from the event id
        // ictnovpn2.
        setL7Title("notification.novpn2.title",
            descriptor.getName(true),
            sourceItem.getName(),
            descriptor.getSourceObject(false));
        // The proxy host string is passed as given, followed by a fixed reason key from the
        // error119 text keys.
        setL7Description("notification.novpn2.text",
            transporterProxyHost,
            Lang.toKey("notification.error119.text.reason"));
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
