package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * State, status and lookups of Hyper-V discovery items.
 */
@Service
public class HypervDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<HypervDiscoveryItem> getInIntermediateStatuses() throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws HypervDiscoveryServiceException {
        try {
            HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, id);
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(di);
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Every state resets the status to NONE and the progress to 0. An OK state also clears the
     * alert, applies pending edits and clears the change status, and then the item's alarms
     * unless isPreserveAlarm is set. Callers use the returned, reattached instance.
     */
    @Transactional(rollbackFor = Throwable.class)
    public HypervDiscoveryItem setState(HypervDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws HypervDiscoveryServiceException {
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
                    state.isOk() ? "hyperv.services.discovery.item.state.change1" : "hyperv.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(HypervDiscoveryItem di, StateInfo.STATUS status) throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
