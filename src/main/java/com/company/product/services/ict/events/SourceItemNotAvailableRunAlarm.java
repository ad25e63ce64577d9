/*
 * Job event about a source item in a condition the caller supplies. The constructor reads the
 * item's type from the instance and keeps its id and type uuid for the ParameterAware getters. It
 * links the event to the job and the item's vid. It then renders the condition into the
 * description, while the title names the descriptor, the item and the source object.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(unique = true, id = "ict2", isTransient = false, uuid = "8A9E9ED63A600413013A600413C60000", supportedSeverities = {
    PlatformEventConstants.SEVERITY.DEBUG,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.WARNING})
public class SourceItemNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

    // Holds the source item id and is returned as the left parameter.
    private Long lParam;
    private Long rParam;

    public SourceItemNotAvailableRunAlarm(
        Job job,
        Identifiable sourceItem,
        Hierarchical.CONDITION condition,
        JobTypeDescriptor descriptor
    ) {
        // Type info is taken from the item instance and used only for rParam here.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // The condition comes from the caller, not from the item, so it can differ from the item's
        // current state.
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(condition);
        // Title arguments in order: descriptor name with flag true, source item name, then the
        // source object with flag false.
        setL7Title("notification.ict2.title",
            descriptor.getName(true),
            sourceItem.getName(),
            descriptor.getSourceObject(false));
        // getSourceObject(false) is called again, so the source object appears in both title and
        // description, here followed by the condition title.
        setL7Description("notification.ict2.text",
            sourceItem.getName(),
            descriptor.getSourceObject(false),
            conditionString);
    }


    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
