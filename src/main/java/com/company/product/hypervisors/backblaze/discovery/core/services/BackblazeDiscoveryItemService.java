package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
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
 * State, status and lookups of Backblaze B2 discovery items (accounts).
 */
@Service
public class BackblazeDiscoveryItemService {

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
    public BackblazeDiscoveryItem setState(BackblazeDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws BackblazeDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo().setState(state).setStatus(BackblazeStateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                    state.isOk() ? "backblaze.services.discovery.item.state.change1" : "backblaze.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(BackblazeDiscoveryItem di, BackblazeStateInfo.STATUS status) throws BackblazeDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                BackblazeStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (BackblazeStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "backblaze.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<BackblazeDiscoveryItem> getInIntermediateStatuses() throws BackblazeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(BackblazeDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", BackblazeStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }

    /**
     * The items holding this application key id, the item itself included.
     */
    @Transactional(readOnly = true)
    public List<BackblazeDiscoveryItem> getByAccessKey(String accessKey) throws BackblazeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(BackblazeDiscoveryItem.class, null, BackblazeDiscoveryItem.ACCESS_KEY_COLUMN, accessKey);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryServiceException(t);
        }
    }
}
