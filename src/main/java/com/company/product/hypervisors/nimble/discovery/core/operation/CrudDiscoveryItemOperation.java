/*
 * Persists HPE Nimble discovery items through GenericResolver and keeps each item's
 * HpeNimbleStateInfo in step with its lifecycle. create builds a new item with defaults and marks
 * it CREATE_PENDING. update copies only the given request fields onto a reattached copy, then
 * either marks the item CHANGE_PENDING or applies the edit at once. changeDiscoveryItemState
 * closes a refresh, and an OK result applies pending edits and resets the change status. Writes
 * run inside genericResolver.write, and failures are rethrown as HpeNimbleDiscoveryException or
 * IllegalStateException.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores HPE Nimble discovery items: create (as "create pending"), edit (critical changes wait as
 * "change pending" for the refresh), lookups, and their state and status.
 */
@Component
public class CrudDiscoveryItemOperation {

    @Autowired
    private GenericResolver genericResolver;

    public List<HpeNimbleDiscoveryItem> getAll() {
        return genericResolver.getAll(HpeNimbleDiscoveryItem.class);
    }

    public HpeNimbleDiscoveryItem get(final Long id) throws HpeNimbleDiscoveryException {
        HpeNimbleDiscoveryItem discoveryItem = genericResolver.get(HpeNimbleDiscoveryItem.class, id);
        // A missing id is reported as DISCOVERY_NOT_FOUND instead of being returned as null.
        if (discoveryItem == null) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
        }
        return discoveryItem;
    }

    public List<HpeNimbleDiscoveryItem> getDiscoveryItemsByHost(final String host) {
        // Matches on the host column; several items may share a host, so the list can hold more
        // than one item or be empty.
        return genericResolver.getMultipleByAttribute(HpeNimbleDiscoveryItem.class, null, HpeNimbleDiscoveryItem.HOST_COLUMN, host);
    }

    public HpeNimbleDiscoveryItem create(final CreateHpeNimbleDiscoveryItemRequest request) throws HpeNimbleDiscoveryException {
        try {
            // A new item starts OK with no running status and zero progress; CREATE_PENDING marks
            // that it has not yet been discovered.
            final HpeNimbleStateInfo stateInfo = new HpeNimbleStateInfo()
                    .setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(HpeNimbleStateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);
            final HpeNimbleDiscoveryItem discoveryItem = new HpeNimbleDiscoveryItem()
                    .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                    .setHost(request.getHost())
                    // The REST API of NimbleOS listens on 5392.
                    .setPort(request.getPort() == null ? 5392 : request.getPort())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDeviceType(request.getDeviceType() == null ? HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE : request.getDeviceType())
                    .setStateInfo(stateInfo);
            // Edits are applied before the first save, as changeDiscoveryItemState does on an OK
            // state; update instead holds critical changes back.
            discoveryItem.applyEditChanges();
            genericResolver.write(() -> genericResolver.saveAndFlush(discoveryItem));
            return discoveryItem;
        } catch (Exception e) {
            // Any failure, whether from the request getters or from the save, is wrapped as
            // CANNOT_UPDATE_DISCOVERY_ITEM.
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, e, e.getMessage());
        }
    }

    /**
     * Only given values change the item. Changes the refresh depends on wait as "change pending";
     * a rename applies at once. An item whose creation is pending stays so.
     */
    public HpeNimbleDiscoveryItem update(final HpeNimbleDiscoveryItem discoveryItem, final UpdateHpeNimbleDiscoveryItemRequest request)
            throws HpeNimbleDiscoveryException {
        try {
            // The one-element array lets the lambda pass out the saved entity, because captured
            // locals must be effectively final.
            final Object[] updated = new Object[1];
            genericResolver.write(() -> {
                // Edits go to the reattached copy, not to the caller's instance; the method
                // returns what saveAndFlush gives back.
                HpeNimbleDiscoveryItem local = genericResolver.reattach(discoveryItem);
                if (!StringUtils.isEmpty(request.getName())) {
                    local.setName(request.getName());
                }
                // An empty string counts as not given, so update cannot clear a text field; for
                // the port, null means not given.
                if (!StringUtils.isEmpty(request.getHost())) {
                    local.setHost(request.getHost());
                }
                if (request.getPort() != null) {
                    local.setPort(request.getPort());
                }
                if (!StringUtils.isEmpty(request.getUsername())) {
                    local.setUsername(request.getUsername());
                }
                if (!StringUtils.isEmpty(request.getPassword())) {
                    local.setPassword(request.getPassword());
                }
                HpeNimbleStateInfo stateInfo = local.getStateInfo();
                // While creation is pending the change status is left alone; a pending creation is
                // settled by the refresh or by RollbackDiscoveryItemOperation, which removes the
                // item.
                if (!stateInfo.getChangeStatus().createIsPending()) {
                    // Critical changes stay unapplied as CHANGE_PENDING; any other edit is applied
                    // at once.
                    if (local.isCriticalChanges()) {
                        stateInfo.setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
                    } else {
                        local.applyEditChanges();
                    }
                }
                updated[0] = genericResolver.saveAndFlush(local);
            });
            return (HpeNimbleDiscoveryItem) updated[0];
        } catch (Exception e) {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, e, e.getMessage());
        }
    }

    /**
     * Sets the state and ends the refresh status. An OK state also applies pending edits and
     * clears the change status and the alert.
     */
    public void changeDiscoveryItemState(final HpeNimbleDiscoveryItem discoveryItem, final Stateful.STATE state) {
        try {
            genericResolver.write(() -> {
                HpeNimbleDiscoveryItem local = genericResolver.reattach(discoveryItem);
                // The item may have been removed in the meantime; in that case nothing is written.
                if (local == null) {
                    return;
                }
                HpeNimbleStateInfo stateInfo = local.getStateInfo();
                // Every call ends the refresh with status NONE and progress 0, whatever the new
                // state is.
                stateInfo.setState(state).setStatus(HpeNimbleStateInfo.STATUS.NONE).setProgress(0);
                // Only an OK state clears the alert, applies edits and resets the change status;
                // any other state keeps pending changes, so a rollback can still undo them.
                if (state.isOk()) {
                    stateInfo.setAlert(null);
                    local.applyEditChanges();
                    stateInfo.setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.NONE);
                }
                genericResolver.saveAndFlush(local);
            });
        } catch (Exception e) {
            // Unlike create and update, failures here come out as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public void changeDiscoveryItemStatus(final HpeNimbleDiscoveryItem discoveryItem, final HpeNimbleStateInfo.STATUS status) {
        try {
            genericResolver.write(() -> {
                HpeNimbleDiscoveryItem local = genericResolver.reattach(discoveryItem);
                // The item is written only when the status actually changes, so repeating the same
                // status causes no save.
                if (local != null && local.getStateInfo().getStatus() != status) {
                    local.getStateInfo().setStatus(status);
                    // A status other than NONE clears the previous alert; returning to NONE keeps
                    // it.
                    if (status != HpeNimbleStateInfo.STATUS.NONE) {
                        local.getStateInfo().setAlert(null);
                    }
                    // Only the state info entity is saved here, not the whole item.
                    genericResolver.saveAndFlush(local.getStateInfo());
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
