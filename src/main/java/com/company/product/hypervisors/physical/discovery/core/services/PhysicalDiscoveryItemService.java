package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * State, status, credentials and lookups of physical machine discovery items.
 */
@Service
public class PhysicalDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public PhysicalDiscoveryItem getById(Long id) {
        return gr.get(PhysicalDiscoveryItem.class, id);
    }

    /**
     * Items added for this host name or address.
     */
    @Transactional(readOnly = true)
    public List<PhysicalDiscoveryItem> getByHost(String host) throws PhysicalDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "host", host);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Items that sign in with the stored credential of this vid.
     */
    @Transactional(readOnly = true)
    public List<PhysicalDiscoveryItem> getByCredentialVid(String credentialVid) throws PhysicalDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "credentialVid", credentialVid);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<PhysicalDiscoveryItem> getInIntermediateStatuses() throws PhysicalDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * The credentials to sign in to the machine with: the stored credential the item names, or
     * a password credential made of the item's own user name and password.
     */
    @Transactional(readOnly = true)
    public Credential getCredentials(PhysicalDiscoveryItem discoveryItem) {
        PhysicalDiscoveryItem di = gr.reattach(discoveryItem);
        if (di.getCredentialVid() != null) {
            Credential credential = InventoryUtils.get(gr, di.getCredentialVid());
            if (credential != null) {
                return credential;
            }
        }
        return new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws PhysicalDiscoveryServiceException {
        try {
            PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, id);
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(di);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Every state resets the status to NONE and the progress to 0. An OK state also clears the
     * alert, applies pending edits and clears the change status, and then the item's alarms
     * unless isPreserveAlarm is set. Callers use the returned, reattached instance.
     */
    @Transactional(rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem setState(PhysicalDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws PhysicalDiscoveryServiceException {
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
                    state.isOk() ? "physical.services.discovery.item.state.change1" : "physical.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(PhysicalDiscoveryItem di, StateInfo.STATUS status) throws PhysicalDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "physical.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }
}
