/*
 * Rolls back an HPE Nimble discovery item according to its change status. A pending creation is
 * handed to RemoveDiscoveryItemOperation. A pending change gets its previous edit values back
 * inside a write, with the state reset to OK and no alert. Any other status leaves the item
 * untouched, and errors are wrapped as CANNOT_UPDATE_DISCOVERY_ITEM.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Undoes a pending add or edit of an HPE Nimble array: an item never discovered is removed with
 * its volumes; an edited one gets its last applied connection settings back.
 */
@Component
public class RollbackDiscoveryItemOperation {

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public void run(final HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        try {
            HpeNimbleDiscoveryItem stored = genericResolver.reattach(discoveryItem);
            // An item that no longer exists needs no rollback.
            if (stored == null) {
                return;
            }
            if (stored.getStateInfo().getChangeStatus().createIsPending()) {
                // Removal runs outside any write block and ends the rollback.
                removeDiscoveryItemOperation.run(stored);
                return;
            }
            genericResolver.write(() -> {
                // The item is reattached again inside the write, so the changes are made on the
                // copy bound to this write.
                HpeNimbleDiscoveryItem local = genericResolver.reattach(stored);
                if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                    local.rollbackEditChanges();
                    local.getStateInfo().setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.NONE).setAlert(null);
                    // Any state other than OK is reset to OK, so the item is no longer shown as
                    // failed once its edit is undone.
                    if (local.getState() != Stateful.STATE.OK) {
                        local.getStateInfo().setState(Stateful.STATE.OK);
                    }
                    genericResolver.saveAndFlush(local);
                }
            });
        } catch (Exception e) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, e, e.getMessage());
        }
    }
}
