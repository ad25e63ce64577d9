/*
 * Builds a persistent job event about a source inventory item, reporting the item's condition
 * under the event id and UUID declared on the class. The constructor fills every part of the event
 * in one pass: two numeric parameters exposed through the getters, the link to the job, the
 * related item reference, and the localized title and description keys with their arguments. After
 * construction the event keeps no reference to the job or the item.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "C0A70FEEFEBF22EDBE560242AC120003",
        id = "error.rtr22",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr22 extends AbstractJobEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;


    public EventRtr22(
            Job job,
            Identifiable sourceItem,
            Hierarchical.CONDITION condition
    ) {
        // The job and the source item are both dereferenced here and below, so neither may be
        // null. The left parameter becomes the item's id and the right parameter becomes the
        // item's inventory type UUID. The condition is supplied by the caller and rendered as a
        // title key for the description.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        lParam = sourceItem.getId();
        rParam = sourceItemType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(
                InventoryTypeService.toVid(sourceItem)
        );
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(condition);
        setL7Title("vmware.event.real.time.replication.rtr22.title", sourceItem.getName());
        setL7Description("vmware.event.real.time.replication.rtr22.text", sourceItem.getName(), conditionString);
    }


    public Long getLParam() {
        return lParam;
    }


    public Long getRParam() {
        return rParam;
    }
}
