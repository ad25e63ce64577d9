package com.company.product.services.ict.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes ICT collected for one source object (new disks, removed source, migrated
 * replica...), to be applied to the object and its parent (job or site recovery action).
 */
public class IctModificationItem {

    private final SourceObject sourceObject;

    private final Identifiable sourceObjectParent;

    private final List<BasicEvent> modificationEvents;

    public IctModificationItem(SourceObject sourceObject, Identifiable sourceObjectParent, List<BasicEvent> modificationEvents) {
        this.sourceObject = sourceObject;
        this.sourceObjectParent = sourceObjectParent;
        this.modificationEvents = modificationEvents == null ? new ArrayList<>() : new ArrayList<>(modificationEvents);
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public Identifiable getSourceObjectParent() {
        return sourceObjectParent;
    }

    public List<BasicEvent> getModificationEvents() {
        return modificationEvents;
    }

    @Override
    public String toString() {
        return "IctModificationItem{sourceVid=" + (sourceObject == null ? null : sourceObject.getSourceVid())
                + ", modifications=" + modificationEvents.size() + '}';
    }
}
