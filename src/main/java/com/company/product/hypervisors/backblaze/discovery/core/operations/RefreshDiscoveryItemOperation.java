/*
 * Refreshes one Backblaze discovery item under an exclusive lock. It rediscovers the item's
 * buckets, saves them (a new item) or merges them with the buckets stored earlier, reruns ICT on
 * all jobs, then deletes the buckets that vanished, except those the filter operation spares. run
 * owns the lock and reports failures that happen outside doRefresh's own try block. doRefresh
 * reports its own failures through handleFailure. Started and finished events are emitted through
 * handleAlerter, and the item ends in state OK or INACCESSIBLE.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.backblaze.discovery.core.BackblazeDiscoveryService;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeCredentialsIncorrectAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeIncorrectTimestampAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeInsufficientPermissionsAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeInternetConnectionAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDuplicateAccountException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeExpiredCertificateException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeComparedContext;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryContext;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryUtils;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.services.backup.core.event.EventError343;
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

@Component("BackblazeRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractBackblazeDiscoveryOperation {

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;
  @Autowired
  private BackblazeDiscoveryService backblazeDiscoveryService;
  @Autowired
  private BackblazeDiscoveryItemService backblazeDiscoveryItemService;
  @Autowired
  private IctService ictService;
  /**
   * The qualifier selects the Backblaze-specific filter bean, which spares buckets still
   * referenced by backup repositories.
   */
  @Autowired
  @Qualifier("BackblazeFilterRemoveListOperation")
  private FilterRemoveListOperation filterRemoveListOperation;
  @Autowired
  private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

  /**
   * Wraps doRefresh in lock handling. doRefresh catches failures after its started event, so this
   * catch mainly sees lock failures and errors raised before that point. The lock is released in
   * finally whatever happens.
   */
  public void run(RefreshDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
    LockResult lock = null;
    BackblazeDiscoveryItem di = request.getDiscoveryItem();
    // remember the change status before the item gets reattached during the refresh
    boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
    try {
      lock = lockExclusively(
          di, LockOwner.create(Lang.get("backblaze.services.discovery.item.lock.discovery")),
          LockingConstants.LOCK_REASON.REFRESH);
      doRefresh(di, request.getPreferredErrorTarget());
    } catch (Throwable t) {
      // When locking itself failed and the request allows skipping, the call returns quietly
      // without an alarm or exception.
      if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
        return;
      }
      try {
        AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
        if (request.getPreferredErrorTarget().isAlarm()) {
          alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
        } else {
          // Title choice: a pending create gives the add title, other pending changes give the
          // edit title, and otherwise the refresh title is used.
          String title = Lang.get(isNew ? "backblaze.event.di.cannot.add.title"
              : hasChanges ? "backblaze.event.di.cannot.edit.title" : "backblaze.event.di.cannot.refresh.title");
          hypervisorDiscoveryService.attachAlert(di,
                  new Alert(0L, title, alarm.getDescription()));
        }
      } catch (Exception e) {
        alerter.error(e);
      }
      // The item's state is changed only when this call actually held the lock.
      if (lock != null) {
        try {
          backblazeDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
        } catch (Exception e) {
          alerter.error(e);
        }
      }
      // Every other failure reaches the caller wrapped, after it has been reported.
      throw new BackblazeDiscoveryServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }

  private void doRefresh(BackblazeDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
    BackblazeDiscoveryItem finalDi;
    DateTime startTime = DatetimeUtils.getCurrentDatetime();
    Event event = null;
    // Read before reattaching, because the reattached instance may no longer carry the
    // pending-create flag.
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

    // The key is taken from the instance passed in, so the duplicate check uses the key as
    // supplied.
    String accessKey = di.getAccessKey();
    // reattach before use
    di = gr.reattach(di);

    // Called with a null event, this emits the started event and returns it. Later calls with that
    // event emit the updated or failed event instead.
    event = handleAlerter(startTime, di, isNew, null, false);
    try {
      backblazeDiscoveryItemService.setStatus(di, BackblazeStateInfo.STATUS.UPDATING);

      // Throws BackblazeDuplicateAccountException if another item uses the same key, and
      // handleFailure turns that into EventError64.
      verifyExistedDiscoveryItem(di, backblazeDiscoveryItemService.getByAccessKey(accessKey));

      BackblazeDiscoveryContext newContext = BackblazeDiscoveryUtils.discover(
          di, hypervisorDiscoveryService, startTime, alerter);

      // Effectively-final copy of the reattached item, for use inside the lambda.
      finalDi = di;
      gr.write(() -> {
        gr.save(finalDi);
        // A new item has no earlier buckets, so discovered buckets are saved with no comparison,
        // ICT run or deletion.
        if (isNew) {
          saveData(newContext);
        } else {
          // get buckets that were created by previous discovery (if any)
          BackblazeDiscoveryContext initialContext = createInitialContext(finalDi);

          // The comparison splits buckets into insert, update and delete contexts against what was
          // stored before.
          BackblazeComparedContext comparedModel = BackblazeDiscoveryUtils.compare(newContext, initialContext);

          handleContext(comparedModel);
          if (!finalDi.isAccessible() || finalDi.areCriticalChanges()) {
            backblazeDiscoveryItemService.setState(finalDi, Stateful.STATE.OK, true);
          }

          // ICT failures are only logged, so deletion of vanished buckets still happens
          // afterwards.
          try {
            ictService.runIctOnAllJobs(
                  RunIctOnAllJobsRequest.sync(
                          IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.BACKBLAZE
                  )
            );
          } catch (Throwable t2) {
            alerter.error(t2);
          }

          // Runs after handleContext, so buckets about to be deleted have already been saved as
          // NOT_FOUND.
          deleteData(finalDi, comparedModel);
        }
      });

      // The returned instance replaces the local one and is used for the completion event.
      di = backblazeDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

      handleAlerter(startTime, di, isNew, event, false);
      alerter.updateProgressAndDescription(event, 100, null);
    } catch (Throwable t) {
      // Each recovery step below has its own try, so a failure in reporting does not stop the item
      // from being marked INACCESSIBLE.
      handleAlerter(startTime, di, isNew, event, true);
      try {
        alerter.updateProgressAndDescription(event, 100, null);
        handleFailure(di, preferredErrorTarget, t);
      } catch (Throwable t1) {
        alerter.error(t1);
      }
      try {
        backblazeDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
      } catch (Throwable t1) {
        alerter.error(t1);
      }
    }
  }

  /**
   * Persists every bucket in the context, whether new or updated.
   */
  private void saveData(BackblazeDiscoveryContext context) {
    gr.save(context.getBuckets());
  }

  /**
   * Buckets missing from the new discovery keep existing but are flagged NOT_FOUND. Those the
   * filter later spares stay in that condition.
   */
  private void markNotFound(BackblazeDiscoveryContext context) {
    for (BackblazeBucket bucket : context.getBuckets()) {
      bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
    }
    gr.save(context.getBuckets());
  }

  /**
   * Errors are logged and swallowed here, so a failed deletion does not fail the refresh.
   */
  private void deleteData(BackblazeDiscoveryItem di, BackblazeComparedContext context) {
    try {
      BackblazeDiscoveryContext deleteContext = context.getDeleteContext();
      Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
      if (!plannedForRemoval.isEmpty()) {
        // The map is dumped before and after filtering, so the log shows which entries were
        // spared.
        alerter.l7info(Options.prefixedBy(di), "backblaze.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(
                plannedForRemoval).toString());
      }
      // The same map is used for removal afterwards, so anything the filter takes out of it is not
      // deleted.
      filterRemoveListOperation.run(plannedForRemoval);
      if (!plannedForRemoval.isEmpty()) {
        alerter.l7info(Options.prefixedBy(di), "backblaze.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(
                plannedForRemoval).toString());
      }
      for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
        Set<Long> list = entry.getValue();
        // A type whose ids were all spared, leaving an empty or null set, is skipped.
        if (list == null || list.isEmpty())
          continue;
        gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Buckets stored for this item by earlier discoveries, copied into a new list to form the
   * baseline for comparison.
   */
  private BackblazeDiscoveryContext createInitialContext(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
    List<BackblazeBucket> oldBuckets = new ArrayList<>(backblazeDiscoveryService.getByDiscovery(di));
    return new BackblazeDiscoveryContext().setBuckets(oldBuckets);
  }

  /**
   * Maps the root cause of a failure to a specific alarm and reports it as an alarm or as an alert
   * attached to the item. The checks run in a fixed order and the first match wins.
   */
  private void handleFailure(BackblazeDiscoveryItem di,
                             AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
    boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
    AbstractEvent alarm;
    // The root cause is classified, not the wrapper. A duplicate-account exception wrapped in
    // another exception still yields EventError64.
    Throwable rootCause = Utils.getRootCause(originalException);
    // reattach before use
    try {
      // If reattaching fails, the error is logged and the detached instance is used for reporting.
      di = gr.reattach(di);
    } catch (Throwable e) {
      alerter.error(e);
    }
    if (rootCause instanceof BackblazeDuplicateAccountException) {
      alarm = new EventError64(di, getDiTypeName(), ((BackblazeDuplicateAccountException) rootCause).getExistingDi());
    } else {
      if (rootCause instanceof BackblazeExpiredCertificateException) {
        alarm = new EventError343(di);
      } else {
        if (rootCause instanceof BackblazeInsufficientPermissionsException) {
          alarm = new BackblazeInsufficientPermissionsAlarm(di);
        } else {
          // Authorization failures recognised by either the AWS or the Backblaze helper both
          // produce the incorrect-credentials alarm.
          if (AwsUtils.isNotAuthorizedException(rootCause) || BackblazeUtils.isNotAuthorizedException(rootCause)) {
            alarm = new BackblazeCredentialsIncorrectAlarm(di);
          } else {
            if (AwsUtils.isInsufficientPermissionsException(rootCause)) {
              alarm = new BackblazeInsufficientPermissionsAlarm(di);
            } else {
              if (AwsUtils.isIncorrectTimestampException(rootCause)) {
                alarm = new BackblazeIncorrectTimestampAlarm(di);
              } else {
                if (Utils.isConnectionException(rootCause)) {
                  alarm = new BackblazeInternetConnectionAlarm(di);
                } else {
                  // Anything unrecognised falls back to the generic EventError63 with the root
                  // cause's description.
                  alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
                }
              }
            }
          }
        }
      }
    }

    try {
      if (preferredErrorTarget.isAlarm()) {
        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
      } else {
        hypervisorDiscoveryService.attachAlert(di,
            new Alert(0L, Lang.get(isNew ? "backblaze.event.di.cannot.add.title"
                : hasChanges ? "backblaze.event.di.cannot.edit.title" : "backblaze.event.di.cannot.refresh.title"),
                alarm.getDescription()));
      }
      // A failed add has its contents removed through removeDiscoveryItemOperation.
      if (isNew) {
        removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
      }
    } catch (Exception e) {
      alerter.error(e);
    }

  }

  /**
   * Inserted and updated buckets are saved, and deleted ones are only flagged NOT_FOUND here.
   * Actual removal happens in deleteData.
   */
  private void handleContext(BackblazeComparedContext comparedModel) {
    saveData(comparedModel.getUpdateContext());
    saveData(comparedModel.getInsertContext());
    markNotFound(comparedModel.getDeleteContext());
  }

  /**
   * With a null event, this logs the start and returns a new started event. Otherwise it emits an
   * updated or failed event with the elapsed time truncated to whole seconds (90.7 s gives 90) and
   * returns the event it was given.
   */
  private Event handleAlerter(DateTime startTime, BackblazeDiscoveryItem di, boolean isNew, Event event, boolean isRefreshFailed) {
    String accountName = di.getName();
    DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
    discoveryItemEventInfo
        .setItemType(Lang.toKey("name.backblaze.di"))
        .setName(accountName)
        .setTitle(Lang.toKey("name.backblaze"));
    if (event == null) {
      alerter.l7info(
          Options.prefixedBy(di),
          "backblaze.services.discovery.starting",
          accountName,
          di.getAccessKey(),
          di.getId());
      return alerter.eventInfo(
          EventConstants.SOURCE.DISCOVERY,
          new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
    } else {
      DateTime endTime = DatetimeUtils.getCurrentDatetime();
      AbstractEvent discoveryItemEvent = isRefreshFailed
              ? new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew)
              : new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew);

      alerter.eventInfo(
              EventConstants.SOURCE.DISCOVERY,
              discoveryItemEvent);
      return event;
    }
  }

  /**
   * Throws on the first item with the same key but a different id. An empty list, or one holding
   * only this item, passes.
   */
  private void verifyExistedDiscoveryItem(BackblazeDiscoveryItem di, List<BackblazeDiscoveryItem> sameKeyItemList) throws BackblazeDuplicateAccountException {
    for (BackblazeDiscoveryItem candidate: sameKeyItemList){
      if (!candidate.getId().equals(di.getId())){
        throw new BackblazeDuplicateAccountException(candidate);
      }
    }
  }

  private static I18nKey getDiTypeName(){
    return Lang.toKey("name.backblaze.di");
  }
}
