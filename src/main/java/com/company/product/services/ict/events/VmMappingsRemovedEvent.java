package com.company.product.services.ict.events;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.ComponentMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Component mappings of a job object whose components are gone from the source; applying it
 * removes them from the object. Not shown to users, so it is a plain modification, not an alarm.
 */
public class VmMappingsRemovedEvent implements BasicEvent {

    private final List<ComponentMapping> mappings;

    public VmMappingsRemovedEvent(Collection<? extends ComponentMapping> mappings) {
        this.mappings = mappings == null ? new ArrayList<>() : new ArrayList<>(mappings);
    }

    public List<ComponentMapping> getMappings() {
        return mappings;
    }

    @Override
    public String toEnglishString() {
        return "VmMappingsRemovedEvent{mappings=" + mappings.size() + '}';
    }

    @Override
    public String toString() {
        return toEnglishString();
    }
}
