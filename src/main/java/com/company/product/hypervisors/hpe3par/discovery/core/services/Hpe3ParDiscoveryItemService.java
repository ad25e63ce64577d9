/*
 * Reads and writes the lifecycle fields of HPE 3PAR discovery items. Items are looked up by host
 * or by intermediate status; RefreshAllDiscoveryItemsOperation uses the latter to find items a
 * stopped refresh left behind, and setStatus to reset them. setState ends a refresh, while
 * setStatus changes the status alone. Both reattach the given item first and log the change
 * through the discovery alerter.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * State, status and lookups of HPE 3PAR discovery items.
 */
@Service
public class Hpe3ParDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The list may hold several items; an empty list means no item has that host.
     */
    public List<Hpe3ParDiscoveryItem> getByHost(final String host) {
        return gr.getMultipleByAttribute(Hpe3ParDiscoveryItem.class, null, Hpe3ParDiscoveryItem.COLUMN_HOST, host);
    }

    @Transactional(readOnly = true)
    public List<Hpe3ParDiscoveryItem> getInIntermediateStatuses() throws Hpe3ParDiscoveryItemServiceException {
        try {
            // The stateInfo alias lets the query filter on stateInfo.status, matched against the
            // whole set of intermediate statuses.
            return gr.getMultipleByAttribute(Hpe3ParDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the state and ends the refresh status. An OK state also applies pending edits and
     * clears the change status, the alert and the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Hpe3ParDiscoveryItem setState(Hpe3ParDiscoveryItem di, final Stateful.STATE state) throws Hpe3ParDiscoveryItemServiceException {
        try {
            // Reattached first, so a detached item may be passed; the reattached one is returned.
            di = gr.reattach(di);
            // Every state ends the refresh: the status goes to NONE and the progress to 0.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // Only an OK state applies pending edits and clears the change status, so after a
            // failed refresh a CHANGE_PENDING edit stays for rollback or the next refresh.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            // Saved before the log line, so a failed save is wrapped and never logged as a state
            // change.
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hpe3par.services.discovery.item.state.change", state);
            return di;
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(Hpe3ParDiscoveryItem di, final StateInfo.STATUS status) throws Hpe3ParDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // A missing item or an unchanged status writes and logs nothing; for example, setting
            // NONE on an item already at NONE.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Entering any status other than NONE clears the old alert; returning to NONE
                // keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info is saved, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hpe3par.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }
}
