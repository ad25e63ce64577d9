package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.SupportedRegions;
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
 * State, status and lookups of AWS discovery items (accounts).
 */
@Service
public class AwsDiscoveryItemService {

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
    public AwsDiscoveryItem setState(AwsDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws AwsDiscoveryItemServiceException {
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
                    state.isOk() ? "aws.services.discovery.item.state.change1" : "aws.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Nothing is written when the item is gone or the status is unchanged. Any status other than
     * NONE clears the alert of the last refresh.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(AwsDiscoveryItem di, StateInfo.STATUS status) throws AwsDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "aws.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Items left in an intermediate status (a refresh that was running when the program or the
     * tenant stopped).
     */
    @Transactional(readOnly = true)
    public List<AwsDiscoveryItem> getInIntermediateStatuses() throws AwsDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(AwsDiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * The items holding this access key, the item itself included.
     */
    @Transactional(readOnly = true)
    public List<AwsDiscoveryItem> getByAccessKey(String accessKey) throws AwsDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accessKey", accessKey);
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * The regions the account is limited to, without repeats; all supported regions of its type
     * when it names none.
     */
    @Transactional(readOnly = true)
    public List<String> getRegions(AwsDiscoveryItem di) throws AwsDiscoveryItemServiceException {
        try {
            AwsDiscoveryItem stored = gr.reattach(di);
            AwsDiscoveryItem item = stored == null ? di : stored;
            List<String> regions = item.getRegions();
            if (regions == null || regions.isEmpty()) {
                return AwsUtils.getSupportedRegions(item.getType()).stream()
                        .map(SupportedRegions.SupportedRegion::getId).collect(java.util.stream.Collectors.toList());
            }
            return new java.util.ArrayList<>(new java.util.LinkedHashSet<>(regions));
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Records that a user looked at the item now; an id of no item is ignored.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws AwsDiscoveryItemServiceException {
        try {
            AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, id);
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }
}
