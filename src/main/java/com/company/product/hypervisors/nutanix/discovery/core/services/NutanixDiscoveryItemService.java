package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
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
 * State, status and lookups of Nutanix discovery items.
 */
@Service
public class NutanixDiscoveryItemService {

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
    public List<NutanixDiscoveryItem> getInIntermediateStatuses() throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, id);
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(di);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Every state resets the status to NONE and the progress to 0. An OK state also clears the
     * alert, applies pending edits and clears the change status, and then the item's alarms
     * unless isPreserveAlarm is set. Callers use the returned, reattached instance.
     */
    @Transactional(rollbackFor = Throwable.class)
    public NutanixDiscoveryItem setState(NutanixDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws NutanixDiscoveryServiceException {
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
                    state.isOk() ? "nutanix.services.discovery.item.state.change1" : "nutanix.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(NutanixDiscoveryItem di, StateInfo.STATUS status) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "nutanix.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
