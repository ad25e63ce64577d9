/*
 * Turns one Graph group into a stored Office365Group of a discovery item. discover looks up the
 * stored group by discovery item and Graph id and creates it when absent. It copies name, mail
 * settings and description, stamps the group with the request timestamp and condition NORMAL, and
 * saves it within a write.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.microsoft.graph.models.Group;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores Microsoft 365 groups read from Graph as Office365Group entities of a discovery item.
 */
@Service
public class Office365GroupService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or refreshes the group with the Graph group's id under the discovery item. A group
     * without an id, or one stored twice, is skipped and gives null.
     */
    public Office365Group discover(final DiscoverGroupRequest request) throws Office365DiscoveryServiceException {
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Group group = request.getGroup();
            final String displayName = group.displayName;
            // Logged before any check, so a skipped group still gets a start message.
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(group));
            // Stored groups are matched by this id, so a group without one is not stored.
            if (group.id == null || group.id.isEmpty()) {
                alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(group));
                return null;
            }
            // Matches on both the discovery item and the Graph id, so the same group under two
            // items is stored once per item.
            List<Office365Group> candidates = gr.getMultipleByAttribute(Office365Group.class, null,
                    Office365Group.COLUMN_DI, di, Office365Group.COLUMN_GUID, group.id);
            // With more than one match, none is updated, and null tells the caller that nothing
            // was stored.
            if (candidates.size() > 1) {
                alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(group), group.id);
                return null;
            }
            final Office365Group localGroup = candidates.size() == 1 ? candidates.get(0) : new Office365Group();
            // A null id means a new entity. Only then are the guid and added time set, so an
            // existing group keeps its first added time.
            if (localGroup.getId() == null) {
                localGroup.setGuid(group.id).setAdded(request.getTimestamp());
            }
            // The name falls back to the Graph id when Graph gives no display name, and a null
            // mailEnabled is stored as false.
            localGroup.setDiscoveryItem(di)
                    .setName(displayName != null ? displayName : group.id)
                    .setMail(group.mail)
                    .setMailEnabled(Boolean.TRUE.equals(group.mailEnabled))
                    .setDescription(group.description)
                    .setUpdated(request.getTimestamp());
            // Clears any INACCESSIBLE or NOT_FOUND set by MarkInventoryItemsOperation. With
            // updated set to the request timestamp, that operation skips the group when its own
            // timestamp is not later.
            localGroup.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.write(() -> {
                gr.save(localGroup);
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
                        Office365Utils.getClassName(group), localGroup.toString());
            });
            return localGroup;
        } catch (Throwable t) {
            // Any failure, including one from the write, is wrapped.
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
