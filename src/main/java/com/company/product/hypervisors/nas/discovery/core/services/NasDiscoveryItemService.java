/*
 * Reads and writes the persisted state of NAS discovery items through GenericResolver and reports
 * changes through the discovery alerter. setState and setStatus first reattach the given item, so
 * a detached copy from an earlier read can be passed, and they save and flush in their own write
 * transaction, which any Throwable rolls back. getInIntermediateStatuses finds items left in an
 * in-progress status, which the orphan refresh resets with setStatus. updateLastViewed and
 * getByPath are lookups by id and by path.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * State, status and last-viewed updates of NAS discovery items. Most failures are rethrown
 * as NasDiscoveryItemServiceException.
 */
@Service
public class NasDiscoveryItemService {

    /**
     * The qualifier selects the discovery alerter, which receives both the state-change log lines
     * and the alarm clearing.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional (readOnly = true)
    public Collection<NasDiscoveryItem> getInIntermediateStatuses() throws NasDiscoveryItemServiceException {
        try {
            // The alias on stateInfo lets the attribute path stateInfo.status reach the item's
            // state info; the filter value is StateInfo's set of intermediate statuses.
            return gr.getMultipleByAttribute(NasDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                                                    "stateInfo.status",
                                                                    StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public NasDiscoveryItem setState(NasDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm,
                                                                       Class... preserveAlarms)
        throws NasDiscoveryItemServiceException{
        try {
            // Callers must use the returned instance: it is the reattached one that carries the
            // changes.
            di = gr.reattach(di);
            // Any new state, ok or not, resets status to NONE and progress to 0, which ends an
            // in-progress marker.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // Only an ok state clears the alert, applies edits and clears alarms; a failed state
            // keeps them all.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // With isPreserveAlarm false, a non-empty preserveAlarms goes to
                // clearAlarmsWithPreservedEventsForItem and a null or empty one to
                // clearAlarmsForItem.
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            // The info line is logged only after the flush succeeds.
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), state.isOk() ? "nas.services.discovery.item.state.change1" :
            "nas.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    @Transactional  (readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NasDiscoveryItem di, StateInfo.STATUS status) throws NasDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // A null from reattach or an unchanged status makes the call a no-op: nothing is saved
            // and nothing is logged.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Moving to any status other than NONE clears the alert; moving back to NONE keeps
                // it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "nas.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Not transactional; a missing item is silently skipped.
     */
    public void updateLastViewed(Long id) throws NasDiscoveryItemServiceException{
        try {
            // The bare id is turned into an inventory vid of the NAS discovery item type before
            // the lookup.
            final NasDiscoveryItem di = (NasDiscoveryItem) InventoryUtils.get(gr,
                                                        InventoryTypeService.toVid(NasConstants.TYPE.NAS_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * The discovery items with the path, in a list the caller may change.
     */
    public List<NasDiscoveryItem> getByPath(final String path) throws NasDiscoveryItemServiceException {
        try {
            // Copied into a new ArrayList so the caller can change it without touching the
            // resolver's result.
            return new java.util.ArrayList<>(gr.getMultipleByAttribute(NasDiscoveryItem.class, null, NasDiscoveryItem.PATH_COLUMN, path));
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }
}
