/*
 * Serves as the entry point for creating, updating, removing, rolling back, looking up and
 * refreshing HPE Nimble discovery items, handing the actual work to the injected operation beans.
 * Every refresh runs refreshOperation, either inline or as a queued task that reports success or
 * failure back on the request. Creating an item always starts an asynchronous refresh, and
 * updating one does so only when the update reports changes. A separate path refreshes orphaned
 * items after a state change. collectHpeNimbleHostInfoDto condenses all items into one HostInfo
 * per host.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.RollbackDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.refresh.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HpeNimbleDiscoveryItemService {

  @Autowired private RefreshDiscoveryItemOperation refreshOperation;

  @Autowired private CrudDiscoveryItemOperation crudOperation;

  @Autowired private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

  @Autowired private TaskExecutorService taskExecutorService;

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter<EventConstants.SOURCE> alerter;

  @Autowired private RollbackDiscoveryItemOperation rollbackOperation;

  @Autowired private GenericResolver gr;

  @Autowired @Lazy private HpeNimbleDiscoveryItemService self;

  /**
   * Each item gets its own copy of the request's settings; an HpeNimbleDiscoveryException is
   * logged and the loop moves on, while any other exception ends the loop.
   */
  public void refreshAllDiscoveryItem(final RefreshAllRequest refreshAllRequest) {

    final List<HpeNimbleDiscoveryItem> discoveryItems = crudOperation.getAll();
    for (HpeNimbleDiscoveryItem discoveryItem : discoveryItems) {

      final RefreshRequest refreshRequest =
          refreshAllRequest.copyTo(new RefreshRequest()).setDiscoveryItem(discoveryItem);

      try {
        refreshDiscoveryItem(refreshRequest);
      } catch (HpeNimbleDiscoveryException exception) {
        alerter.error(exception);
      }
    }
  }

  /**
   * An IMPORT reason refreshes every item; any other reason refreshes only items whose status is
   * intermediate. Each refresh is forced synchronous with ALARM as the error target, is skipped if
   * its lock cannot be taken, and any Throwable is logged so the remaining items still run.
   */
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
      throws HpeNimbleDiscoveryException {
    Collection<HpeNimbleDiscoveryItem> items =
        MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
            ? gr.getAll(HpeNimbleDiscoveryItem.class)
            : self.getInIntermediateStatuses();
    for (HpeNimbleDiscoveryItem di : items) {
      RefreshRequest discoveryRequest = new RefreshRequest().setDiscoveryItem(di);
      discoveryRequest
          .setAsync(false)
          .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
          .setSilent(false)
          .setSkipOnLockFail(true);

      try {
        refreshOperation.run(discoveryRequest);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Every failure of the query, whatever its cause, is rethrown as DISCOVERY_NOT_FOUND without the
   * original exception attached.
   */
  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  Collection<HpeNimbleDiscoveryItem> getInIntermediateStatuses()
      throws HpeNimbleDiscoveryException {
    try {
      return gr.getMultipleByAttribute(
          HpeNimbleDiscoveryItem.class,
          Restriction.withAlias("stateInfo"),
          "stateInfo.status",
          HpeNimbleStateInfo.STATUS.getIntermediateStates());
    } catch (Throwable t) {
      throw new HpeNimbleDiscoveryException(
          HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
    }
  }

  public void refreshDiscoveryItem(final RefreshRequest requestParam)
      throws HpeNimbleDiscoveryException {

    // Both paths end in refreshOperation.run; only the async path reports success or failure on
    // the request itself.
    if (requestParam.isAsync()) {
      runRefreshAsynchronously(requestParam);
    } else {
      runRefreshSynchronously(requestParam);
    }
  }

  /**
   * The task name uses the item's device type name, so the request's discovery item must be an
   * HpeNimbleDiscoveryItem or the cast fails before anything is queued.
   */
  private void runRefreshAsynchronously(final RefreshRequest requestParam) {

    final String taskName =
        Lang.get(
            "hpe.nimble.services.inventory.task.discovery",
            ((HpeNimbleDiscoveryItem) requestParam.getDiscoveryItem()).getDeviceTypeName());

    TaskClosure taskClosure =
        (factory) -> {
          try {
            runRefreshSynchronously(requestParam);
            // success is signalled only when the refresh returns normally; exceptions other than
            // HpeNimbleDiscoveryException escape the closure without calling failure.
            requestParam.success();
          } catch (HpeNimbleDiscoveryException exception) {
            requestParam.failure(exception);
          }
        };

    // getAccountInfo is evaluated here on the caller's thread, when the task is queued, not when
    // it runs.
    taskExecutorService.queue(taskName, getAccountInfo(), taskClosure);
  }

  private void runRefreshSynchronously(final RefreshRequest requestParam)
      throws HpeNimbleDiscoveryException {
    refreshOperation.run(requestParam);
  }

  BasicAccountInfo getAccountInfo() {
    return BasicAccountInfo.create();
  }

  /**
   * Returns the new id as soon as the refresh is queued, without waiting for it; refresh errors go
   * to ALERT instead of reaching this caller.
   */
  public Long createDiscoveryItem(final CreateHpeNimbleDiscoveryItemRequest request)
      throws HpeNimbleDiscoveryException {

    HpeNimbleDiscoveryItem discoveryItem = crudOperation.create(request);

    final RefreshRequest refreshRequest = new RefreshRequest();
    refreshRequest.setDiscoveryItem(discoveryItem);
    refreshRequest.setAsync(true);
    refreshRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
    refreshDiscoveryItem(refreshRequest);

    return discoveryItem.getId();
  }

  /**
   * Only HypervisorDiscoveryServiceException is wrapped, as CANNOT_DELETE_DISCOVERY_ITEM with the
   * cause, a localized message and the item attached; other exceptions pass through unchanged.
   */
  public void removeDiscoveryItem(final HpeNimbleDiscoveryItem discoveryItem)
      throws HpeNimbleDiscoveryException {

    try {
      removeDiscoveryItemOperation.run(discoveryItem);
    } catch (HypervisorDiscoveryServiceException exception) {
      String message =
          Lang.get(
              "hpe.nimble.services.discovery.item.exception.message.remove.discovery",
              discoveryItem);
      throw new HpeNimbleDiscoveryException(
              HpeNimbleDiscoveryException.ExceptionType.CANNOT_DELETE_DISCOVERY_ITEM,
              exception,
              message)
          .setDiscoveryItem(discoveryItem);
    }
  }

  public HpeNimbleDiscoveryItem updateDiscoveryItem(
      final UpdateHpeNimbleDiscoveryItemRequest request) throws HpeNimbleDiscoveryException {
    // An unparsable vid of another type or an unknown id both end in DISCOVERY_NOT_FOUND.
    Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = getByVid(request.getVid());
    if (!discoveryItemOptional.isPresent()) {
      throw new HpeNimbleDiscoveryException(
          HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
    }

    HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
    // A placeholder password keeps the stored one
    if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
      request.setPassword(discoveryItem.getPassword());
    }

    HpeNimbleDiscoveryItem updatedDiscoveryItem = crudOperation.update(discoveryItem, request);

    // Credentials or settings that left the item unchanged do not start a new discovery.
    if (updatedDiscoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
      final RefreshRequest refreshRequest = new RefreshRequest();
      refreshRequest.setDiscoveryItem(updatedDiscoveryItem);
      refreshRequest.setAsync(true);
      refreshRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
      refreshDiscoveryItem(refreshRequest);
    }

    return updatedDiscoveryItem;
  }

  /**
   * Items with a blank system version are skipped. The first item on a host creates its HostInfo
   * with vmCount 1, taking that item's version, and each further item on the same host adds one,
   * so items on h1, h1 and h2 give h1 a count of 2 and h2 a count of 1.
   */
  public List<HostInfo> collectHpeNimbleHostInfoDto() {
    List<HpeNimbleDiscoveryItem> discoveryItems = crudOperation.getAll();

    if (discoveryItems.isEmpty()) {
      return Collections.emptyList();
    }
    final Map<String, HostInfo> hostInfoMap = new HashMap<>();

    discoveryItems
        .stream()
        .filter(discoveryItem -> StringUtils.isNotBlank(discoveryItem.getSystemVersion()))
        .forEach(
            discoveryItem -> {
              if (hostInfoMap.containsKey(discoveryItem.getHost())) {
                int vmCount = hostInfoMap.get(discoveryItem.getHost()).getVmCount();
                hostInfoMap.get(discoveryItem.getHost()).setVmCount(vmCount + 1);
              } else {
                    final HostInfo hostInfo = createHostInfo(discoveryItem);
                    hostInfoMap.put(discoveryItem.getHost(), hostInfo);
              }
            });

    // The result follows HashMap iteration order, so host order is unspecified.
    return new ArrayList<>(hostInfoMap.values());
  }

  private HostInfo createHostInfo(final HpeNimbleDiscoveryItem discoveryItem) {
    final HostInfo hostInfo = new HostInfo();
    // Socket count is fixed at 0, and the "" fallback is never reached from
    // collectHpeNimbleHostInfoDto because blank versions are filtered out first.
    hostInfo
        .setHwVersion(Objects.toString(discoveryItem.getSystemVersion(), ""))
        .setSocketCount(0)
        .setVmCount(1);

    return hostInfo;
  }

  /**
   * Parses the vid into a type name and a numeric id. A wrong type or an item that cannot be
   * loaded yields an empty Optional instead of an exception.
   */
  public Optional<HpeNimbleDiscoveryItem> getByVid(final String vid) {
    Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vid);

    if (incorrectVidType(itemInfo.getOne())) {
      return Optional.empty();
    }
    try {
      HpeNimbleDiscoveryItem discoveryItem = crudOperation.get(itemInfo.getTwo());
      return Optional.of(discoveryItem);
    } catch (HpeNimbleDiscoveryException e) {
      return Optional.empty();
    }
  }

  /**
   * Any HpeNimbleDiscoveryException from the lookup, not only a missing item, is turned into an
   * empty Optional.
   */
  public Optional<HpeNimbleDiscoveryItem> getById(Long id) {
    try {
      HpeNimbleDiscoveryItem discoveryItem = crudOperation.get(id);
      return Optional.of(discoveryItem);
    } catch (HpeNimbleDiscoveryException e) {
      return Optional.empty();
    }
  }

  public List<HpeNimbleDiscoveryItem> getAll() {
    return crudOperation.getAll();
  }

  /**
   * True when the vid's type name is anything other than the discovery-item type name.
   */
  private boolean incorrectVidType(final String vidType) {
    return !HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM
        .getTypeName()
        .equals(vidType);
  }

  public void rollback(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
    rollbackOperation.run(discoveryItem);
  }
}
