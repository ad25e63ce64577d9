/*
 * Refreshes one Azure discovery item against what Azure currently reports. run takes an exclusive
 * lock and calls doRefresh. If anything is thrown there, run reports it as an alarm or as an alert
 * attached to the item, marks the item inaccessible if the lock was held, and rethrows it wrapped.
 * doRefresh rejects a storage account already used by another item, then discovers the blob
 * containers. Inside one gr.write it either saves them all for a new item, or compares them with
 * the stored containers: it saves updates and inserts, marks the missing ones NOT_FOUND, runs ICT
 * on all jobs, and deletes what the filter does not spare. doRefresh catches most of its own
 * failures, reporting them through handleFailure and setting the item INACCESSIBLE.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountNonExistentAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountTypeNotSupportedAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureCredentialsIncorrectAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureExpiredClientSecretAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureStorageAccountMissingRequiredRoleAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureSubscriptionNotEnabledAlarm;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureAccountTypeException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDuplicateAccountException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureSubscriptionNotEnabledException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.azure.discovery.core.util.AzureComparedContext;
import com.company.product.hypervisors.azure.discovery.core.util.AzureDiscoveryContext;
import com.company.product.hypervisors.azure.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("AzureRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private AzureDiscoveryItemService azureDiscoveryItemService;

    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    @Autowired
    private IctService ictService;

    /**
     * The Azure variant of the filter, which spares containers that backup repositories still use.
     */
    @Autowired
    @Qualifier("AzureFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;


    public void run(RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        LockResult lock = null;
        AzureDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read before the refresh changes any state; they only choose the title of
        // an attached alert.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            // If lockExclusively throws, lock stays null, which the catch block uses to tell a
            // lock failure from a later one.
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock failure is dropped silently when the request asks to skip, and only when the
            // lock was never obtained.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }

            // create an alarm which corresponds to the error that occurred
            try {
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));

                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // Title choice: a pending create gives the add title whatever hasChanges says.
                    // Otherwise, pending changes give the edit title, and neither gives the
                    // refresh title.
                    String title = Lang.get(isNew ? "azure.event.di.cannot.add.title" :
                            (hasChanges ? "azure.event.di.cannot.edit.title" :
                                    "azure.event.di.cannot.refresh.title"));

                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                alerter.error(e);
            }

            // if lock exists it means that error occured after we started doing actual discovery => set status to INACCESSIBLE
            if (lock != null) {
                try {
                    azureDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }

            throw new AzureDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the skip return with a null lock.
            lockService.unlock(lock);
        }

    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.azure.di");
    }

    private void doRefresh(AzureDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // The start time feeds both the discovery call and the duration reported in the final
        // events.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        String accountName = di.getName();
        String tenantId = di.getTenantId();
        String clientId = di.getClientId();
        String storageAccount = di.getStorageAccount();

        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(getDiTypeName())
                .setName(accountName)
                .setTitle(Lang.toKey("name.azure"));

        // The started event is kept so its progress can be set to 100 on success or 0 on failure.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(
                discoveryItemEventInfo));

        try {
            // Every later use of di works on the reattached copy.
            di = gr.reattach(di);

            alerter.l7info(Options.prefixedBy(di),
                    "azure.services.discovery.starting2",
                    new Object[]{di.getStorageAccount(), tenantId, clientId, di.getId()});

            azureDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // The list may include this item itself; any other item with the same storage account
            // fails the refresh as a duplicate.
            List<AzureDiscoveryItem> discoveryItemsExist = azureDiscoveryItemService.getByStorageAccount(storageAccount);

            for (AzureDiscoveryItem candidate : discoveryItemsExist) {

                if (!candidate.getId().equals(di.getId())) {
                    throw new AzureDuplicateAccountException(candidate);
                }
            }

            // discover new, like if against new empty environment, loads all relevant data into memory
            AzureDiscoveryContext newContext = DiscoveryUtils.discover(di, hypervisorDiscoveryService, startTime, alerter);

            // The lambda needs an effectively final reference, because di is reassigned later in
            // this method.
            AzureDiscoveryItem finalDi = di;
            gr.write(() -> {
                // if new -> just save
                if (isNew) {
                    // A new item has no stored containers to compare with, so everything
                    // discovered is inserted.
                    saveData(newContext);
                } else {
                    // save initial available resources
                    // then compare and save updated
                    // then save added
                    // then mark deleted as 'Not Found'
                    AzureDiscoveryContext initialContext = createInitialContext(finalDi);
                    AzureComparedContext comparedModel = DiscoveryUtils.compare(newContext, initialContext, alerter);

                    saveData(comparedModel.getUpdateContext());
                    saveData(comparedModel.getInsertContext());
                    // Containers no longer reported by Azure are first kept and marked NOT_FOUND.
                    // deleteData later decides which of them are actually removed.
                    markNotFound(comparedModel.getDeleteContext());

                    // A refresh that gets this far clears an earlier inaccessible state inside the
                    // same write.
                    if (!finalDi.isAccessible()) {
                        finalDi.getStateInfo().setState(Stateful.STATE.OK);
                        gr.save(finalDi);
                    }


                    // An ICT failure is only logged, so the deletion below still runs.
                    try {
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.AZURE));
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }

                    deleteData(finalDi, comparedModel);
                }

                // Saved in both branches, so a new item is persisted together with its containers.
                gr.save(finalDi);
            });

            alerter.updateProgressAndDescription(event, 100, null);

            // The state is set after the write block commits, and the returned item replaces di.
            di = azureDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // A null storage account type raises a warning about a missing role, but the refresh
            // still counts as successful.
            if (di.getStorageAccountType() == null) {
                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY,
                        new AzureStorageAccountMissingRequiredRoleAlarm(di, storageAccount));
            }

            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            // The duration is in whole seconds: a start at 10:00:00 and an end at 10:01:05 give
            // 65.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startTime, endTime).getSeconds(),
                            di,
                            isNew
                    ));
        } catch (Throwable t) {
            alerter.error(t);

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                            di,
                            isNew
                    ));

            // Progress reset and failure handling share one guard, so a failure in either still
            // lets the INACCESSIBLE state be set below.
            try {
                alerter.updateProgressAndDescription(event, 0, null);
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            try {
                azureDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }

    }

    /**
     * Only blob containers are persisted; the context holds no other resource type.
     */
    private void saveData(AzureDiscoveryContext context) {
        gr.save(context.getAzureBlobContainers());
    }

    private void markNotFound(AzureDiscoveryContext context) {

        for (AzureBlobContainer azureBlobContainer : context.getAzureBlobContainers()) {
            azureBlobContainer.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }

        gr.save(context.getAzureBlobContainers());
    }

    /**
     * Builds the removal plan from the delete context and dumps it before and after filtering, so
     * the two dumps show what was spared. It then removes each non-empty id set using the class of
     * its type. Errors are only logged, so the surrounding write still saves the item.
     */
    private void deleteData(AzureDiscoveryItem di, AzureComparedContext context) {

        try {
            AzureDiscoveryContext deleteContext = context.getDeleteContext();
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.removal.dump1",
                        new Object[]{new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()});
            }

            // The second dump shows this same map after the filter operation, whose removeFromList
            // takes spared ids out of these sets.
            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.removal.dump2",
                        new Object[]{new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()});
            }

            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();

                if (list != null && !list.isEmpty()) {
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private AzureDiscoveryContext createInitialContext(AzureDiscoveryItem di)
            throws AzureBlobContainerServiceException {
        // The service result is copied into a fresh ArrayList, so the context owns its own list.
        List<AzureBlobContainer> azureBlobContainers = new ArrayList<>(azureBlobContainerService.getByDiscoveryItem(di));

        AzureDiscoveryContext azureDiscoveryContext = new AzureDiscoveryContext();
        azureDiscoveryContext.setAzureBlobContainers(azureBlobContainers);

        return azureDiscoveryContext;
    }

    /**
     * Turns the root cause into the matching alarm, delivers it as an alarm or as an attached
     * alert, and for a new item removes whatever containers it already has.
     */
    private void handleFailure(AzureDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Throwable rootCause = Utils.getRootCause(originalException);

        // If reattaching fails, the error is logged and the detached item is used for reporting.
        try {
            di = gr.reattach(di);
        } catch (Throwable e) {
            alerter.error(e);
        }

        AbstractEvent alarm;

        // Checks run in order and the first match wins. A root cause that matches none gets the
        // generic error event with its description.
        if (rootCause instanceof AzureDuplicateAccountException) {
            alarm = new EventError64(di, getDiTypeName(), ((AzureDuplicateAccountException) rootCause).getExistingDi());
        } else if (AzureBlobUtils.isNotAuthorizedException(rootCause)) {
            alarm = new AzureCredentialsIncorrectAlarm(di);
        } else if (AzureBlobUtils.isNonExistent(rootCause)) {
            alarm = new AzureAccountNonExistentAlarm(di);
        } else if (AzureBlobUtils.isExpiredClientSecret(rootCause)) {
            alarm = new AzureExpiredClientSecretAlarm(di);
        } else if (rootCause instanceof AzureAccountTypeException) {
            alarm = new AzureAccountTypeNotSupportedAlarm(di);
        } else if (rootCause instanceof AzureSubscriptionNotEnabledException) {
            String subscriptionName = ((AzureSubscriptionNotEnabledException) rootCause).getSubscriptionName();
            alarm = new AzureSubscriptionNotEnabledAlarm(di, subscriptionName);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }

        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L,
                        Lang.get(isNew ? "azure.event.di.cannot.add.title" :
                                (hasChanges ? "azure.event.di.cannot.edit.title" :
                                        "azure.event.di.cannot.refresh.title")),
                        alarm.getDescription()));
            }

            // A new item whose first refresh failed has its containers removed, so no partial
            // discovery stays behind.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
