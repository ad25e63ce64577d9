/*
 * Reads and changes the state info of stored NetApp discovery items for the discovery operations.
 * Each write runs in its own transaction, which rolls back on any Throwable.
 * getInIntermediateStatuses and both setters wrap failures in NetAppDiscoveryItemServiceException,
 * while getByHost lets them through. Each write that is performed is logged through the discovery
 * alerter.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppStateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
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
 * State, status and lookups of NetApp discovery items. The state info uses the status values of
 * the shared StateInfo enums, as NetAppStateInfo declares them.
 */
@Service
public class NetAppDiscoveryItemService {

    /**
     * Discovery alerter: logs the state and status changes and clears an item's alarms when it
     * turns OK.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Matches the host column exactly; several items can share a host, so the caller gets every
     * item with that host.
     */
    public List<NetAppDiscoveryItem> getByHost(final String host) {
        return gr.getMultipleByAttribute(NetAppDiscoveryItem.class, null, NetAppDiscoveryItem.COLUMN_HOST, host);
    }

    /**
     * The items left with a refresh status (UPDATING) by a stop.
     */
    @Transactional(readOnly = true)
    public List<NetAppDiscoveryItem> getInIntermediateStatuses() throws NetAppDiscoveryItemServiceException {
        try {
            // The alias joins stateInfo, so the dotted path stateInfo.status can be matched
            // against the whole set of intermediate statuses.
            return gr.getMultipleByAttribute(NetAppDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the state and ends the refresh status. An OK state also applies pending edits and
     * clears the change status, the alert and the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NetAppDiscoveryItem setState(NetAppDiscoveryItem di, final Stateful.STATE state) throws NetAppDiscoveryItemServiceException {
        try {
            // Works on the reattached item, so the caller must use the returned instance rather
            // than the one passed in.
            di = gr.reattach(di);
            // Progress is reset to 0 for every state, OK or not.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            gr.saveAndFlush(di);
            // Logged after the flush, and logged even when the state did not change.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "netapp.services.discovery.item.state.change", state);
            return di;
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NetAppDiscoveryItem di, final StateInfo.STATUS status) throws NetAppDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Nothing is saved or logged when the item is gone or already has this status, so a
            // repeated call changes nothing.
            if (di != null && di.getStateInfo().getStatus() != status) {
                NetAppStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Entering a refresh status clears the old alert, while going back to NONE keeps
                // it, so an alert set during the refresh stays visible. Example: NONE to UPDATING
                // clears it; UPDATING to NONE does not.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info row is saved here, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "netapp.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }
}
