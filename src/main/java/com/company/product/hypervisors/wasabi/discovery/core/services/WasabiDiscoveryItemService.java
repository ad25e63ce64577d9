package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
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
 * State, status and lookups of Wasabi discovery items (accounts).
 */
@Service
public class WasabiDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The item is reattached before it is changed, so callers use the returned instance. Every
     * state resets the status to NONE and the progress to 0. An OK state also clears the alert,
     * applies pending edits and clears the change status, and then the item's alarms unless
     * isPreserveAlarm is set.
     */
    @Transactional(rollbackFor = Throwable.class)
    public WasabiDiscoveryItem setState(WasabiDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws WasabiDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                    state.isOk() ? "wasabi.services.discovery.item.state.change1" : "wasabi.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(WasabiDiscoveryItem di, StateInfo.STATUS status) throws WasabiDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "wasabi.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<WasabiDiscoveryItem> getInIntermediateStatuses() throws WasabiDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(WasabiDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    /**
     * The items holding this access key, the item itself included.
     */
    @Transactional(readOnly = true)
    public List<WasabiDiscoveryItem> getByAccessKey(String accessKey) throws WasabiDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(WasabiDiscoveryItem.class, null, WasabiDiscoveryItem.ACCESS_KEY_COLUMN, accessKey);
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    /**
     * The regions the item is limited to, in their order and without repeats; empty when the
     * item covers every region of the account.
     */
    @Transactional(readOnly = true)
    public List<String> getRegions(WasabiDiscoveryItem di) throws WasabiDiscoveryItemServiceException {
        try {
            WasabiDiscoveryItem stored = gr.reattach(di);
            List<String> regions = (stored == null ? di : stored).getRegions();
            return regions == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(new java.util.LinkedHashSet<>(regions));
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }
}
