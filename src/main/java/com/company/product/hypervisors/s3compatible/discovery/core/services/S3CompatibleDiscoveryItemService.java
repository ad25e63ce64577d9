package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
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
 * State, status and lookups of S3-compatible storage discovery items (accounts).
 */
@Service
public class S3CompatibleDiscoveryItemService {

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
    public S3CompatibleDiscoveryItem setState(S3CompatibleDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws S3CompatibleDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo().setState(state).setStatus(S3CompatibleStateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                    state.isOk() ? "s3compatible.services.discovery.item.state.change1" : "s3compatible.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(S3CompatibleDiscoveryItem di, S3CompatibleStateInfo.STATUS status) throws S3CompatibleDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                S3CompatibleStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (S3CompatibleStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<S3CompatibleDiscoveryItem> getInIntermediateStatuses() throws S3CompatibleDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", S3CompatibleStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * The items holding this access key on this endpoint, the item itself included.
     */
    @Transactional(readOnly = true)
    public List<S3CompatibleDiscoveryItem> getByAccessKeyAndEndpoint(String accessKey, String endpoint) throws S3CompatibleDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class, null, "accessKey", accessKey, "endpoint", endpoint);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * The regions the item is limited to, without repeats; empty for the endpoint's default region.
     */
    @Transactional(readOnly = true)
    public List<String> getRegions(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        try {
            S3CompatibleDiscoveryItem stored = gr.reattach(di);
            List<String> regions = (stored == null ? di : stored).getRegions();
            return regions == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(new java.util.LinkedHashSet<>(regions));
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }
}
