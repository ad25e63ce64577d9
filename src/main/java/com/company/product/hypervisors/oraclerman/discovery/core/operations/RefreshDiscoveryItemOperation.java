package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds or refreshes an Oracle RMAN discovery item: checks that the database host has a
 * transporter, reads the database through it and stores it. A failure leaves the item
 * inaccessible with an alarm (or an alert on the item, for the console's add/edit); a new item
 * whose first refresh failed loses what it held.
 */
@Component("OracleRmanRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private OracleRmanDiscoveryItemService discoveryItemService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    @Autowired
    private RefreshOracleRmanDatabaseOperation refreshOracleRmanDatabaseOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    public void run(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        LockResult lock = null;
        OracleRmanDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            di = gr.reattach(di);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            throw t instanceof OracleRmanDiscoveryServiceException e ? e : new OracleRmanDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.oraclerman.di");
    }

    private void doRefresh(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime start = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo();
        eventInfo.setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.toKey("name.oracle.rman"));
        alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        try {
            discoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            if (oracleRmanTransporterHostService.getTransporterByDi(di) == null) {
                throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.discovery.no.transporter", di.getHost()));
            }
            refreshOracleRmanDatabaseOperation.discover(di, null);
            di = discoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
        } catch (Throwable t) {
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            handleFailure(di, preferredErrorTarget, isNew, t);
            try {
                discoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    private void handleFailure(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean isNew, Throwable t) {
        try {
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            EventError63 alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(Utils.getRootCause(t)));
            if (preferredErrorTarget == null || preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "oracle.rman.event.di.cannot.add.title"
                        : hasChanges ? "oracle.rman.event.di.cannot.edit.title" : "oracle.rman.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Throwable t1) {
            alerter.error(t1);
        }
    }
}
