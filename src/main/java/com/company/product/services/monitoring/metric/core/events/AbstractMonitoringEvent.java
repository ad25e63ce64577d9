/*
 * Carries a monitored item's identity on a monitoring event: the item-based constructor fills the
 * two numeric parameters and the related-vid list from the item and its type lookup. The
 * no-argument constructor leaves all three fields null until something assigns them.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class AbstractMonitoringEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {
    private String[] relatedVids;
    protected Long lParam;
    protected Long rParam;

    /**
     * lParam is the item's id. rParam is the type UUID that InventoryTypeService holds for the
     * item's runtime class. The related vids come from InventoryTypeService.toVid on the same
     * item.
     */
    public AbstractMonitoringEvent(ItemMonitorable metricItem) {
        lParam = metricItem.getId();
        rParam = InventoryTypeService.getTypeInfo(metricItem.getClass()).getTypeUuid();
        setRelatedVids(InventoryTypeService.toVid(metricItem));
    }

    /**
     * Leaves lParam, rParam and relatedVids null.
     */
    public AbstractMonitoringEvent() {
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
