package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores the type groups (inventory folders by kind of object) of Microsoft 365 discovery items.
 * A discovery item holds at most one type group of each type.
 */
@Service
public class Office365TypeGroupService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * All type groups of the discovery item, in a list the caller may change.
     */
    public List<Office365TypeGroup> getByDiscoveryItem(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return new ArrayList<>(gr.getMultipleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI,
                    Office365TypeGroup.COLUMN_DI, di));
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The discovery item's type group of that type, or null when it has none.
     */
    public Office365TypeGroup getByDiscoveryItemAndType(final Office365DiscoveryItem di, final Office365TypeGroup.TYPE type)
            throws Office365DiscoveryServiceException {
        try {
            List<Office365TypeGroup> found = gr.getMultipleByAttribute(Office365TypeGroup.class, null,
                    Office365TypeGroup.COLUMN_DI, di, Office365TypeGroup.COLUMN_TYPE, type);
            return found.isEmpty() ? null : found.get(0);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The type groups directly under the given one, in a list the caller may change.
     */
    public List<Office365TypeGroup> getByParentTypeGroup(final Office365TypeGroup parent) throws Office365DiscoveryServiceException {
        try {
            return new ArrayList<>(gr.getMultipleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI,
                    Office365TypeGroup.COLUMN_PARENT, parent));
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Stores the requested type group under the discovery item, or refreshes the stored one of the
     * same type. The request's group is a template (from Office365Utils): its parent is matched to
     * the stored type group of the parent's type, which must be discovered first.
     */
    public Office365TypeGroup discover(final DiscoverTypeGroupRequest request) throws Office365DiscoveryServiceException {
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Office365TypeGroup template = request.getTypeGroup();
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", template.getName(), Office365TypeGroup.class.getSimpleName());

            final Office365TypeGroup parent = template.getParentTypeGroup() == null ? null
                    : getByDiscoveryItemAndType(di, template.getParentTypeGroup().getType());
            final Office365TypeGroup existing = getByDiscoveryItemAndType(di, template.getType());
            final Office365TypeGroup typeGroup = existing != null ? existing
                    : new Office365TypeGroup(template.getType(), template.getName()).setAdded(request.getTimestamp());

            typeGroup.setDiscoveryItem(di)
                    .setParentTypeGroup(parent)
                    .setName(template.getName())
                    .setUpdated(request.getTimestamp());
            typeGroup.setCondition(Hierarchical.CONDITION.NORMAL);

            gr.write(() -> gr.save(typeGroup));
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", template.getName(),
                    Office365TypeGroup.class.getSimpleName(), typeGroup.toString());
            return typeGroup;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
