/*
 * Identifiable, UUID-bearing, hierarchical and hypervisor-type-aware item that records when it was
 * last updated; setUpdated returns a SourceItem, so calls can be chained.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

public interface SourceItem extends Identifiable, IdentifiableUuid, Hierarchical, HypervisorTypeAware {
    SourceItem setUpdated(DateTime currentDt);

    DateTime getUpdated();
}
