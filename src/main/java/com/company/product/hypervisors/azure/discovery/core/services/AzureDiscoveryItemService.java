package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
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
 * State, status and lookups of Azure discovery items (accounts).
 */
@Service
public class AzureDiscoveryItemService {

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
    public AzureDiscoveryItem setState(AzureDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws AzureDiscoveryServiceException {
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
                    state.isOk() ? "azure.services.discovery.item.state.change1" : "azure.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(AzureDiscoveryItem di, StateInfo.STATUS status) throws AzureDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "azure.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<AzureDiscoveryItem> getInIntermediateStatuses() throws AzureDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(AzureDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * The items of this storage account, the item itself included.
     */
    @Transactional(readOnly = true)
    public List<AzureDiscoveryItem> getByStorageAccount(String storageAccount) throws AzureDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(AzureDiscoveryItem.class, null, "storageAccount", storageAccount);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }
}
