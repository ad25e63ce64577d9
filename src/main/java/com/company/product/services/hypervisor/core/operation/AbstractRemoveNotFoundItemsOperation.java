package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Removes from the inventory the items of a discovery item that its refresh did not find any more
 * (the removal plan, type to ids, after AbstractFilterRemoveListOperation spared the ones still in
 * use). Each hypervisor type removes its types in the order their references need.
 */
public abstract class AbstractRemoveNotFoundItemsOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter<EventConstants.SOURCE> alerter;

    public abstract void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception;
}
