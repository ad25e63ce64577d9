/*
 * Spring service that keeps the stored OneDrive records of an Office 365 discovery item, wrapping
 * every failure in Office365DiscoveryServiceException. Most methods are single reads or writes
 * through gr, addressed by attribute name/value pairs. The two discovery methods take a Graph
 * Drive from a DiscoverOneDriveRequest, match it to a stored record by discovery item and guid,
 * and hold an exclusive lock while they fill in the record and save it. The lock is on the record
 * itself, or on a string key built from the drive and discovery item when no record exists yet.
 * Each lock taken is released in a finally block.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OneDriveService {
    /**
     * Receives start, end and warning messages for each drive, prefixed by the discovery item
     * where one is passed.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Used only when GlobalSettingsService reports debug mode, to log a reflective dump of the
     * whole Graph Drive.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    /**
     * Shared by every lock this service requests, so LockUtils.getBlockingActivity can report
     * another holder when a lock is refused.
     */
    private final static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 One drive service");

    /**
     * Returns every record of one discovery item, ordered by Restriction.NAME_ASC_CI.
     */
    public List<OneDrive> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Same query as getByDiscoveryItem but filtered by type group instead of discovery item.
     */
    public List<OneDrive> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, new Object[]{"office365TypeGroup", typeGroup});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The whole guid list is passed as the attribute value, and the null restriction leaves the
     * order to gr.
     */
    public List<OneDrive> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(OneDrive.class, null, new Object[]{"guid", guidList});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Counts the records of the discovery item; the value comes straight from gr.getInstanceCount.
     */
    public int getOneDriveCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getInstanceCount(OneDrive.class, null, new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Adds up the usedSize attribute of every record of the discovery item.
     */
    public long getOneDrivesSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            return gr.getSum(OneDrive.class, null, "usedSize", new Object[]{"discoveryItem", di});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The condition is set on the passed object before saving, so if the save fails the caller's
     * object still holds the new condition.
     */
    public void setCondition(final OneDrive oneDrive, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
        try {
            oneDrive.setCondition(condition);
            gr.save(oneDrive);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Returns the saved record; null when the drive has no id or the guid is stored more than
     * once; and when the lock is refused, the record unchanged or a new unsaved OneDrive.
     */
    public OneDrive discoverUserOneDrive(final ExchangeGraphService exchangeGraphService, final DiscoverOneDriveRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Drive drive = request.getDrive();
            String displayName = drive.name;

            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(drive));
            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(drive), ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
            }
            // Returning here happens before any lock, so lock is still null and the finally block
            // unlocks nothing.
            if (drive.id == null || drive.id.isEmpty()) {
                alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(drive));
                return null;
            }
            // Two attribute pairs scope the match to this discovery item, so the same drive id
            // under another discovery item is a separate record.
            List<OneDrive> candidates = gr.getMultipleByAttribute(
                OneDrive.class,
                null,
                new Object[]{"discoveryItem", di, "guid", drive.id}
            );
            // With duplicates neither record is touched, since it cannot be told which one to
            // update.
            if (candidates.size() > 1) {
                alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(drive), drive.id);
                return null;
            }
            final OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();
            // A stored record has a database id and is locked as an entity; a new one has no id
            // yet, so the lock goes on the key from createLockUuid.
            if (oneDrive.getId() != null) {
                lock = lockService.lock(LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                final String lockUuid = createLockUuid(di, drive);
                LockRequest lockRequest = LockRequest.exclusive(
                    lockUuid,
                    DEFAULT_LOCK_OWNER,
                    LockingConstants.LOCK_REASON.DISCOVER
                );
                lock = lockService.lock(lockRequest);
                // A record stored by a run that held the key earlier is refreshed as a stored drive.
                if (!lock.notGranted() && !gr.getMultipleByAttribute(OneDrive.class, null, new Object[]{"discoveryItem", di, "guid", drive.id}).isEmpty()) {
                    lockService.unlock(lock);
                    lock = null;
                    return discoverUserOneDrive(exchangeGraphService, request);
                }
            }

            // Reached with a non-null lock from either branch; a refused lock logs the activity
            // that holds it.
            if (lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(drive),
                               Office365Utils.getClassName(drive), LockUtils.getBlockingActivity(lock, gr));
                return oneDrive;
            }

            // Guid and added are set only for a new record, so added keeps the first discovery
            // time while updated below changes on every run.
            if (oneDrive.getId() == null) {
                oneDrive.setGuid(drive.id).setAdded(request.getTimestamp());
            }
            oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());

            // The owner counts as unlicensed (NOT_FOUND) when the stored mailbox of this discovery
            // item has no license. Without a stored mailbox the user is fetched from Graph
            // instead; if Graph returns no user the condition stays NORMAL.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            ExchangeMailbox mb = gr.getSingleByAttribute(ExchangeMailbox.class, null, new Object[]{"discoveryItem", di, "guid", drive.owner.user.id});
            if (mb != null) {
                if (!mb.isHasLicense()) {
                    condition = Hierarchical.CONDITION.NOT_FOUND;
                }
            } else {
                User user = exchangeGraphService.getUserById(drive.owner.user.id);
                if (user != null) {
                    if (! Office365Utils.hasLicense(user)) {
                        condition = Hierarchical.CONDITION.NOT_FOUND;
                    }
                }
            }
            oneDrive.setCondition(condition);
            // Size fields are copied as given by the drive quota, so a rediscovery overwrites
            // earlier sizes rather than adding to them.
            oneDrive
                .setName(drive.name)
                .setDriveType(OneDrive.DriveTypeEnum.fromValue(drive.driveType))
                .setStorageState(OneDrive.StorageStateEnum.fromValue(drive.quota.state))
                .setWebUrl(drive.webUrl)
                .setTotalSize(drive.quota.total)
                .setUsedSize(drive.quota.used)
                .setRemainingSize(drive.quota.remaining)
                .setDeletedSize(drive.quota.deleted)
                .setUpdated(request.getTimestamp())
                .setOwnerType(Office365Constants.OWNER_TYPE.USER)
                .setIgnoreLicenseCounting(false)
            ;

            // For any drive type other than DOCUMENT_LIBRARY the owner fields are filled, and the
            // name set from drive.name just above is replaced by the owner's display name. Only
            // these drives can be excluded from license counting, when the owner id is in the
            // request's list; a document library keeps false.
            if (oneDrive.getDriveType() != OneDrive.DriveTypeEnum.DOCUMENT_LIBRARY) {
                oneDrive
                    .setOwnerId(drive.owner.user.id)
                    .setOwnerName(drive.owner.user.displayName)
                    .setName(drive.owner.user.displayName)
                ;
                oneDrive.setIgnoreLicenseCounting(request.getIgnoreLicenceCountingUsers().contains(drive.owner.user.id));
            }

            // The save and the end message run together inside gr.write, so the end message is
            // logged only after the save succeeds.
            gr.write(() -> {
                gr.save(oneDrive);
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(drive), oneDrive.toString());
            });
            return oneDrive;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            // Runs on every exit, including the early returns, so a granted or refused lock is
            // always handed back.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    // A group drive is stored in the one drive table with the group as owner.
    // The group object is read as Json from the "group" entry of drive.owner.additionalDataManager().
    public OneDrive discoverGroupOneDrive(final DiscoverOneDriveRequest request) throws Office365DiscoveryServiceException {
        // Follows the same lookup and lock steps as discoverUserOneDrive; the owner comes from the
        // Json group entry instead of a Graph user.
        LockResult lock = null;
        try {
            final Office365DiscoveryItem di = request.getDi();
            final Drive drive = request.getDrive();

            // A missing displayName makes gson's get return null, and the failure surfaces as
            // Office365DiscoveryServiceException, unlike a missing id below.
            JsonObject jsonObject = JsonParser.parseString(drive.owner.additionalDataManager().get("group").toString()).getAsJsonObject();
            String displayName = jsonObject.get("displayName").getAsString();
            String ownerId;
            // Any failure reading the group id, or an empty id, makes the drive skipped with null,
            // before any log or lock.
            try {
                ownerId = jsonObject.get("id").getAsString();
                if (StringUtils.isEmpty(ownerId)){
                    return null;
                }
            } catch (Throwable t){
                return null;
            }

            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(drive));

            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(drive), ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
            }

            //Skip group drives without a drive id
            if (drive.id == null || drive.id.isEmpty()) {
                alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(drive));
                return null;
            }

            List<OneDrive> candidates = gr.getMultipleByAttribute(
                OneDrive.class,
                null,
                new Object[]{"discoveryItem", di, "guid", drive.id}
            );
            if (candidates.size() > 1) {
                alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(drive), drive.id);
                return null;
            }
            final OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();
            if (oneDrive.getId() != null) {
                lock = lockService.lock(LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // The key is the same as the user method would build for the same drive id and
                // discovery item, so both methods contend on it.
                final String lockUuid = createLockUuid(di, drive);
                LockRequest lockRequest = LockRequest.exclusive(
                    lockUuid,
                    DEFAULT_LOCK_OWNER,
                    LockingConstants.LOCK_REASON.DISCOVER
                );
                lock = lockService.lock(lockRequest);
                // Same retry as in discoverUserOneDrive: after the key is released the second pass
                // finds the stored record and locks it as an entity.
                if (!lock.notGranted() && !gr.getMultipleByAttribute(OneDrive.class, null, new Object[]{"discoveryItem", di, "guid", drive.id}).isEmpty()) {
                    lockService.unlock(lock);
                    lock = null;
                    return discoverGroupOneDrive(request);
                }
            }

            if (lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(drive), Office365Utils.getClassName(drive), LockUtils.getBlockingActivity(lock, gr));
                return oneDrive;
            }

            if (oneDrive.getId() == null) {
                oneDrive.setGuid(drive.id).setAdded(request.getTimestamp());
            }
            oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());

            // No license check is made for group drives, so every saved group drive is NORMAL.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            oneDrive.setCondition(condition);
            // Name comes from the group's displayName, not drive.name. ignoreLicenseCounting is
            // not set here, so a stored record keeps whatever value it had.
            oneDrive
                .setName(displayName)
                .setDriveType(OneDrive.DriveTypeEnum.fromValue(drive.driveType))
                .setStorageState(OneDrive.StorageStateEnum.fromValue(drive.quota.state))
                .setWebUrl(drive.webUrl)
                .setTotalSize(drive.quota.total)
                .setUsedSize(drive.quota.used)
                .setRemainingSize(drive.quota.remaining)
                .setDeletedSize(drive.quota.deleted)
                .setUpdated(request.getTimestamp())
                .setOwnerId(ownerId)
                .setOwnerType(Office365Constants.OWNER_TYPE.GROUP)
            ;

            gr.write(() -> {
                gr.save(oneDrive);
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(drive), oneDrive.toString());
            });
            return oneDrive;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Returns the discovery item id of the record with this guid, or null if none is found. The
     * lookup is by guid alone, not paired with a discovery item as discovery does.
     */
    public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
        try {
            OneDrive item = gr.getSingleByAttribute(OneDrive.class, null, new Object[]{"guid", itemGuid});
            return (item != null) ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private String createLockUuid(Office365DiscoveryItem di, Drive drive) {
        // Example: drive id "abc" with discovery item id 42 gives "abc_42", one key per drive
        // within each discovery item.
        return drive.id + "_" + di.getId();
    }

    /**
     * Looks up by guid alone across all discovery items, the same way detectSourceAccount does.
     */
    public OneDrive getByGuid(final String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(OneDrive.class, null, new Object[]{"guid", guid});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public Long detectSourceAccountByOneDriveId(Long oneDriveId) throws Office365DiscoveryServiceException {
        try {
            // A null id returns null before any database access.
            if( oneDriveId == null ){
                return null;
            }
            OneDrive oneDrive = gr.get(OneDrive.class, oneDriveId);
            // Returns null both when no record has this id and when the record has no discovery
            // item.
            return (oneDrive != null && oneDrive.getDiscoveryItem() != null) ? oneDrive.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
