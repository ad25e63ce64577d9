/*
 * Refreshes one Nimble discovery item under an exclusive lock. It marks the item as updating and
 * rejects it if another item has the same host. It then connects to the array API and checks the
 * session, user role and OS version before refreshing volumes, saving volume-to-datastore
 * mappings, and storing counts, version and model on the item. Progress is reported through one
 * started event, and the content refresh reports within a sub-span of it. Any failure goes to the
 * refresh error handler and is rethrown; the lock is released on every path, and the item's state
 * becomes OK only after the finish update succeeds.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.exception.handler.DiscoveryItemRefreshErrorHandler;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.hypervisors.nimble.discovery.core.model.RefreshProgressStatus;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private CrudDiscoveryItemOperation crudOperation;

    @Autowired
    private NimbleApiAccessorFactory accessorFactory;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation;

    @Autowired
    private RefreshVolumeOperation refreshVolumeOperation;

    @Autowired
    private DiscoveryItemRefreshErrorHandler refreshErrorHandler;

    /**
     * Minimum supported OS version. It is also shown in the unsupported-version message next to
     * the version the array reported.
     */
    private static final HpeNimbleOsVersionDto SUPPORTED_NIMBLE_OS_VERSION = new HpeNimbleOsVersionDto(5, 0, 2);

    /**
     * Role names must match exactly, including case, because membership is a plain HashSet lookup
     * on strings.
     */
    private static final Set<String> SUPPORTED_NIMBLE_USER_ROLE =
            new HashSet<>(Arrays.asList("poweruser", "administrator"));

    /**
     * Catching Throwable and rethrowing it still compiles with only HpeNimbleDiscoveryException
     * declared, because Java rethrows the precise types the try block can throw. The error handler
     * sees every failure, lock errors included, before it propagates. unlock runs in finally even
     * when locking failed and lockResult is still null.
     */
    public void run(final RefreshRequest requestParam) throws HpeNimbleDiscoveryException {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) requestParam.getDiscoveryItem();
        LockResult lockResult = null;
        try {
            lockResult = lockExclusively(discoveryItem);
            doRefresh(discoveryItem);
        } catch (Throwable exception) {
            refreshErrorHandler.handle(exception, requestParam);
            throw exception;
        } finally {
            lockService.unlock(lockResult);
        }
    }

    /**
     * Builds a lock owner whose label names the device type, then locks for the REFRESH reason
     * through the wrapping overload below.
     */
    private LockResult lockExclusively(final HpeNimbleDiscoveryItem refreshingItem) throws HpeNimbleDiscoveryException {
        LockOwner lockOwner = LockOwner.create(Lang.get("hpe.nimble.services.discovery.item.lock.discovery",
                new Object[]{refreshingItem.getDeviceTypeName()}));
        return lockExclusively(refreshingItem, lockOwner, LockingConstants.LOCK_REASON.REFRESH);
    }

    /**
     * The item is marked UPDATING before the duplicate check and the content refresh, so a failure
     * in either happens after that status change. State OK is set only when every step before it
     * returns without throwing.
     */
    private void doRefresh(final HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        Event eventInfo = getRefreshEvent(discoveryItem);
        ProgressListener progressListener = getProgressListener(eventInfo, discoveryItem);

        notifyStartingProcess(discoveryItem);
        crudOperation.changeDiscoveryItemStatus(discoveryItem, HpeNimbleStateInfo.STATUS.UPDATING);

        verifyTheUniqueOfDiscoveryItem(discoveryItem, progressListener);

        // The content refresh gets a listener limited to the span between START_REFRESH_CONTENT
        // and END_VERIFY_CONTENT, so its reports fall inside that part of the overall progress.
        refreshNimbleStorageContent(discoveryItem,
                progressListener.withSpan(RefreshProgressStatus.START_REFRESH_CONTENT.getPercent(),
                        RefreshProgressStatus.END_VERIFY_CONTENT.getPercent()));

        notifyFinishedProcess(eventInfo);
        crudOperation.changeDiscoveryItemState(discoveryItem, Stateful.STATE.OK);
    }

    /**
     * Creates the started event for this refresh, titled by device type and named by host. The
     * returned Event is the handle later used to update progress and mark the refresh finished.
     */
    private Event getRefreshEvent(final HpeNimbleDiscoveryItem discoveryItem) {
        I18nKey itemType = Lang.toKey("name.hpe_nimble.di", new Object[]{discoveryItem.getDeviceTypeName()});
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(itemType)
                .setName(discoveryItem.getHost())
                .setTitle(itemType);
        DiscoveryItemUpdateStartedEvent startedEvent = new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
        return alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, startedEvent);
    }

    /**
     * Moves the event to the FINISH percentage with no new description. An event service failure
     * becomes a discovery exception of type CANNOT_UPDATE_PROCESS_STATUS, which run passes to the
     * error handler like any other failure.
     */
    private void notifyFinishedProcess(final Event eventInfo) throws HpeNimbleDiscoveryException {
        try {
            alerter.updateProgressAndDescription(eventInfo, RefreshProgressStatus.FINISH.getPercent(), null);
        } catch (EventServiceException exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.update.process",
                    new Object[]{});
            throw new HpeNimbleDiscoveryException(
                    HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_PROCESS_STATUS, exception, message);
        }
    }

    /**
     * Delegates to the base class lock and turns a LockServiceException into a
     * LOCKING_SERVICE_EXCEPTION that carries the item, so run only has discovery exceptions to
     * pass on.
     */
    LockResult lockExclusively(final HpeNimbleDiscoveryItem discoveryItem, final LockOwner owner,
                               LockingConstants.LOCK_REASON lockReason) throws HpeNimbleDiscoveryException {
        try {
            return super.lockExclusively(discoveryItem, owner, lockReason);
        } catch (LockServiceException exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.locking",
                    new Object[]{discoveryItem});
            throw new HpeNimbleDiscoveryException(
                    HpeNimbleDiscoveryException.ExceptionType.LOCKING_SERVICE_EXCEPTION, exception, message)
                    .setDiscoveryItem(discoveryItem);
        }
    }

    void refreshNimbleStorageContent(final HpeNimbleDiscoveryItem discoveryItem,
                                     final ProgressListener progressListener) throws HpeNimbleDiscoveryException {
        // Connection details and credentials come from the discovery item itself. An accessor is
        // created for each refresh, and its string form is logged with the item prefix.
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());

        NimbleApiAccessor apiAccessor = accessorFactory.getNimbleApiAccessor(serverDto, userDto);
        alerter.l7info(getPrefixedOptions(discoveryItem), "hpe.nimble.services.accessor.dump", discoveryItem.getName(),
                discoveryItem.getDeviceTypeName(), apiAccessor.toString());

        // Each check stops the refresh when it fails. No session means the server is unavailable,
        // and a missing or unsupported role means unauthorized. Only after both pass is the
        // version fetched and checked.
        if (!isServerAvailable(apiAccessor)) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE,
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.server.unavailable",
                            new Object[]{}));
        }

        if (!isSupportedUserRole(apiAccessor)) {
            String message =
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.user.missing.permission",
                            new Object[]{userDto.getUserName()});
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.UNAUTHORIZED, message);
        }

        progressListener.report(RefreshProgressStatus.VALIDATE_VERSION.getPercent());
        HpeNimbleOsVersionDto version = apiAccessor.getVersion();
        if (!validateNimbleStorageVersion(version)) {
            String errorMessage =
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.invalid.version",
                            new Object[]{version, SUPPORTED_NIMBLE_OS_VERSION});
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED,
                    errorMessage)
                    .setDiscoveryItem(discoveryItem);
        }

        // Volumes are refreshed first because the mappings, the volume count and the snapshot
        // total below are all derived from this returned list.
        List<HpeNimbleVolume> latestVolumes = refreshVolumeOperation.run(discoveryItem, progressListener);

        // Only matching mappings are created or re-pointed here. Mappings of datastores that no
        // longer match any volume are not removed by this path.
        discoverVolumeAndDatastoreMappingObject(latestVolumes);

        // Example: volumes with 2, 0 and 5 snapshots give a volume count of 3 and a snapshot count
        // of 7. The item is saved last, after all its new values are set.
        int snapshotCount = calculateSnapshotCount(latestVolumes);
        discoveryItem.setVolumeCount(latestVolumes.size())
                .setSnapshotCount(snapshotCount)
                .setSystemVersion(version.toString());
        discoveryItem.setModel(getModel(apiAccessor));

        gr.save(discoveryItem);
    }

    private boolean isServerAvailable(final NimbleApiAccessor apiAccessor) {
        Optional<HpeNimbleSessionDto> sessionOptional = apiAccessor.getSession();
        return sessionOptional.isPresent();
    }

    /**
     * An absent role fails the check the same way an unsupported role does.
     */
    private boolean isSupportedUserRole(final NimbleApiAccessor apiAccessor) {
        Optional<String> loginUserRoleOptional = apiAccessor.getLoginUserRole();
        return loginUserRoleOptional.filter(SUPPORTED_NIMBLE_USER_ROLE::contains).isPresent();
    }

    /**
     * Sums the per-volume snapshot counts; an empty volume list sums to 0.
     */
    private int calculateSnapshotCount(final List<HpeNimbleVolume> latestVolumes) {
        return latestVolumes.stream().map(HpeNimbleVolume::getSnapshotCount).mapToInt(Integer::intValue).sum();
    }

    // Only major and minor parts are compared against the supported version
    boolean validateNimbleStorageVersion(final HpeNimbleOsVersionDto givenVersion) {
        // Example with the minimum 5.0.2: 6.0 and 5.1 pass, 4.9 fails, and 5.0.1 passes even
        // though its patch part is below 2.
        return (givenVersion.getMajor() > SUPPORTED_NIMBLE_OS_VERSION.getMajor()) || (
                (givenVersion.getMajor() == SUPPORTED_NIMBLE_OS_VERSION.getMajor()) && (
                        givenVersion.getMinor() >= SUPPORTED_NIMBLE_OS_VERSION.getMinor()));
    }

    /**
     * Builds mappings from the datastores of all registered storage readers and saves them in one
     * call.
     */
    void discoverVolumeAndDatastoreMappingObject(final List<HpeNimbleVolume> latestVolumes) {
        List<HpeNimbleVolumeAndDatastoreMapping> mappings =
                volumeAndDataStoreOperation.createMappingObject(latestVolumes);
        gr.save(mappings);
    }

    /**
     * Another item with the same host but a different id counts as a duplicate, and the exception
     * carries that other item. Example: if items 7 and 9 share a host, refreshing 7 throws with
     * item 9. A host list holding only item 7 passes and reports VERIFY_THE_UNIQUE progress.
     */
    void verifyTheUniqueOfDiscoveryItem(final HpeNimbleDiscoveryItem givenDiscoveryItem,
                                        final ProgressListener progressListener) throws HpeNimbleDiscoveryException {
        List<HpeNimbleDiscoveryItem> discoveryItemWithSameHost =
                crudOperation.getDiscoveryItemsByHost(givenDiscoveryItem.getHost());

        Optional<HpeNimbleDiscoveryItem> duplicateDiscoveryItemOptional =
                findDuplicateDiscoveryItem(givenDiscoveryItem, discoveryItemWithSameHost);

        boolean isUniqueDiscoveryItem = discoveryItemWithSameHost.isEmpty() || !duplicateDiscoveryItemOptional.
                isPresent();
        if (isUniqueDiscoveryItem) {
            progressListener.report(RefreshProgressStatus.VERIFY_THE_UNIQUE.getPercent());
            return;
        }
        throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM)
                .setDiscoveryItem(duplicateDiscoveryItemOptional.get());
    }

    private Optional<HpeNimbleDiscoveryItem> findDuplicateDiscoveryItem(HpeNimbleDiscoveryItem givenDiscoveryItem,
                                                                        List<HpeNimbleDiscoveryItem>
                                                                                discoveryItemWithSameHost) {
        // Returns the first other item, in the order the host lookup returned them.
        return discoveryItemWithSameHost.stream()
                .filter(discoveryItem -> !discoveryItem.getId().equals(givenDiscoveryItem.getId()))
                .findFirst();
    }

    /**
     * Package-private so the prefix given to this item's log lines comes from one place.
     */
    Options getPrefixedOptions(HpeNimbleDiscoveryItem discoveryItem) {
        return CustomOptions.prefixedBy(discoveryItem);
    }

    private void notifyStartingProcess(final HpeNimbleDiscoveryItem refreshingItem) {
        alerter.l7info(getPrefixedOptions(refreshingItem), "hpe.nimble.services.discovery.starting",
                refreshingItem.getHost(), refreshingItem.getUsername());
    }

    /**
     * Fetches the details of each listed array and joins their models with a comma and a space, so
     * two arrays give "m1, m2". An array whose details come back empty adds nothing.
     */
    private String getModel(NimbleApiAccessor apiAccessor) {
        List<String> models = new ArrayList<>();
        apiAccessor.getArrays().forEach(array -> {
            Optional<HpeNimbleApiArrayDto> arrayDto = apiAccessor.getArray(array.getId());
            arrayDto.ifPresent(hpeNimbleApiArrayDto -> models.add(hpeNimbleApiArrayDto.getModel()));
        });
        return String.join(", ", models);
    }
}
