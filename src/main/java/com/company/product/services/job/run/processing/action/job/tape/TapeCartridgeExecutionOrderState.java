/*
 * Holds mutable state for one job run, passed between tape actions through the run context, with
 * most accessors locking on the private LOCK object. Turn-taking works through isMyTurn, which
 * compares an object id with the item at currentProcessingIndex, finish, which advances that
 * index, and remove, which deletes an item and recomputes the last one. The other fields record
 * where the run writes (device, drive, cartridge), locks merged across calls, erased cartridge
 * ids, and flags such as allFullBackup, which CheckAllFullBackup sets.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the execution order of the job's source objects and the related tape information: device, drive, cartridge,
 * load result and locks for current job run.
 */
public class TapeCartridgeExecutionOrderState {

    /**
     * Monitor guarding the fields below in the synchronized blocks.
     */
    private final Object LOCK = new Object();

    /**
     * The list handed to the constructor, kept without copying, so remove changes the caller's
     * list too.
     */
    private final List<SourceObject> orderedItems;
    /**
     * Index into orderedItems of the object whose turn it is; starts at 0.
     */
    private int currentProcessingIndex;
    /**
     * Last element of orderedItems, or null when empty; finish does not advance the index when
     * this object finishes.
     */
    private SourceObject lastProcessing;
    private boolean allFullBackup = false;
    private String deviceVid;
    private String driveVid;
    private TapeCartridge cartridge;
    private LoadResult loadResult = null;
    private LockContainer locks;
    private String previousCartridgeUuid = null;
    private boolean hasAllResourcesForJob;
    /**
     * Ids recorded by eraseCartridge and queried by isErasedCartridge.
     */
    private Set<Long> erasedCartridges = new HashSet<Long>();
    private String tapeCartridgeOperationUuid = null;
    /**
     * At most one non-null value is held at a time; see setBandwidthAllocationRequestUuid.
     */
    private String bandwidthAllocationRequestUuid;

    public TapeCartridgeExecutionOrderState(List<SourceObject> orderedList) {
        this.orderedItems = orderedList;
        this.currentProcessingIndex = 0;
        this.lastProcessing = orderedList.isEmpty() ? null : orderedList.get(orderedList.size() - 1);
        this.erasedCartridges = new HashSet<Long>();
    }

    /**
     * Compares primitive longs, so equal ids in different Long instances match. Needs
     * currentProcessingIndex inside the list. E.g. with order [A id 5, B id 7] at index 0,
     * isMyTurn(5) is true and isMyTurn(7) is false.
     */
    public boolean isMyTurn(Long joId) {
        synchronized (LOCK) {
            return joId.longValue() == orderedItems.get(currentProcessingIndex).getId().longValue();
        }
    }

    public synchronized TapeCartridge getTapeCartridge() {
        synchronized (LOCK) {
            return cartridge;
        }
    }

    public void setTapeCartridge(TapeCartridge cartridge) {
        synchronized (LOCK) {
            this.cartridge = cartridge;
        }
    }

    public LoadResult getLoadResult() {
        synchronized (LOCK) {
            return loadResult;
        }
    }

    public void setLoadResult(LoadResult loadResult) {
        synchronized (LOCK) {
            this.loadResult = loadResult;
        }
    }

    public void setTapeCartridgeOperationUuid(String tapeCartridgeOperationUuid) {
        synchronized (LOCK) {
            this.tapeCartridgeOperationUuid = tapeCartridgeOperationUuid;
        }
    }

    public String getTapeCartridgeOperationUuid() {
        synchronized (LOCK) {
            return tapeCartridgeOperationUuid;
        }
    }

    public String getDeviceVid() {
        synchronized (LOCK) {
            return deviceVid;
        }
    }

    public TapeCartridgeExecutionOrderState setDeviceVid(String deviceVid) {
        synchronized (LOCK) {
            this.deviceVid = deviceVid;
        }
        return this;
    }

    public void setDriveVid(String driveVid) {
        synchronized (LOCK) {
            this.driveVid = driveVid;
        }
    }

    public String getDriveVid() {
        synchronized (LOCK) {
            return driveVid;
        }
    }

    public void setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid) {
        synchronized (LOCK) {
            // A second non-null uuid while one is held throws FeatureNotSupportedException;
            // passing null clears it, after which a new uuid is accepted. E.g. set u1, then set u2
            // throws, then set null, then set u2 succeeds.
            if (bandwidthAllocationRequestUuid != null && this.bandwidthAllocationRequestUuid != null) {
                throw new FeatureNotSupportedException();
            }
            this.bandwidthAllocationRequestUuid = bandwidthAllocationRequestUuid;
        }
    }

    public String getBandwidthAllocationRequestUuid() {
        return bandwidthAllocationRequestUuid;
    }

    /**
     * Advances the turn unless the finishing object is the last one, compared case-insensitively.
     * E.g. with order A, B, C, finish(A) moves the index to 1 and finish(c) leaves it. An empty
     * order makes this a no-op.
     */
    public void finish(String sourceVid) {
        synchronized (LOCK) {
            if (lastProcessing == null) {
                return;
            }

            if (!sourceVid.equalsIgnoreCase(lastProcessing.getSourceVid())) {
                currentProcessingIndex++;
            }
        }
    }

    /**
     * Deletes only the first case-insensitive match and recomputes lastProcessing;
     * currentProcessingIndex is left as it was, so removing an item at or before it changes which
     * object that index names.
     */
    public void remove(String sourceVId) {
        synchronized (LOCK) {
            Iterator<SourceObject> iterator = orderedItems.iterator();
            while (iterator.hasNext()) {
                SourceObject so = iterator.next();
                if (so.getSourceVid().equalsIgnoreCase(sourceVId)) {
                    iterator.remove();
                    lastProcessing = orderedItems.isEmpty() ? null : orderedItems.get(orderedItems.size() - 1);
                    break;
                }
            }
        }
    }

    /**
     * The first container is stored as is; each later one is combined with the held one by
     * LockContainer.mergeSuccessfulLocks.
     */
    public void setLocks(LockContainer locks) {
        synchronized (LOCK) {
            if (this.locks == null) {
                this.locks = locks;
            } else {
                this.locks = LockContainer.mergeSuccessfulLocks(this.locks, locks);
            }
        }
    }

    /**
     * Read without LOCK, as is setAllFullBackup; false until CheckAllFullBackup sets it.
     */
    public boolean isAllFullBackup() {
        return allFullBackup;
    }

    public TapeCartridgeExecutionOrderState setAllFullBackup(boolean allFullBackup) {
        this.allFullBackup = allFullBackup;
        return this;
    }

    /**
     * Linear search for the lock whose type value and id both match; returns null when no
     * container is held or nothing matches.
     */
    public LockResult getLockResult(HasTypeId hasTypeId, long id) {
        synchronized (LOCK) {
            if (locks == null) {
                return null;
            }

            List<LockResult> lockResults = locks.getLocks();
            if (!lockResults.isEmpty()) {
                for (LockResult lockResult : lockResults) {
                    if (lockResult.getType().getValue().equals(hasTypeId.getValue()) && lockResult.getId().longValue() == id) {
                        return lockResult;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Empties the list returned by the container's getLocks before dropping the reference;
     * afterwards getLocks here returns null and getLockResult returns null.
     */
    public void clearLocks() {
        synchronized (LOCK) {
            if (this.locks != null && this.locks.getLocks() != null) {
                this.locks.getLocks().clear();
            }

            this.locks = null;
        }
    }

    public LockContainer getLocks() {
        synchronized (LOCK) {
            return locks;
        }
    }

    public String getPreviousCartridgeUuid() {
        synchronized (LOCK) {
            return previousCartridgeUuid;
        }
    }

    public TapeCartridgeExecutionOrderState setPreviousCartridgeUuid(String previousCartridgeUuid) {
        synchronized (LOCK) {
            this.previousCartridgeUuid = previousCartridgeUuid;
        }
        return this;
    }

    /**
     * Derives the type from the instance through InventoryTypeService and delegates; the nested
     * synchronized block works because Java monitors are reentrant.
     */
    public LockResult getLockResult(Identifiable identifiable) {
        synchronized (LOCK) {
            HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(identifiable).getType();
            return getLockResult(hasTypeId, identifiable.getId());
        }
    }

    public boolean isHasAllResourcesForJob() {
        synchronized (LOCK) {
            return hasAllResourcesForJob;
        }
    }

    public TapeCartridgeExecutionOrderState setHasAllResourcesForJob(boolean hasAllResourcesForJob) {
        synchronized (LOCK) {
            this.hasAllResourcesForJob = hasAllResourcesForJob;
        }
        return this;
    }

    public TapeCartridgeExecutionOrderState eraseCartridge(Long cartridgeId) {
        synchronized (LOCK) {
            this.erasedCartridges.add(cartridgeId);
        }
        return this;
    }

    public boolean isErasedCartridge(Long cartridgeId) {
        synchronized (LOCK) {
            return erasedCartridges.contains(cartridgeId);
        }
    }

    /**
     * Builds its text without LOCK; e.g. device d1 with no drive or cartridge gives
     * TargetBackupLocation{deviceVid='d1', driveVid='null', cartridge=null}.
     */
    public String toBackupLocationString() {
        return "TargetBackupLocation{"
                        + "deviceVid='" + deviceVid + '\''
                        + ", driveVid='" + driveVid + '\''
                        + ", cartridge="
                        + (cartridge != null ? cartridge.toShortString() : "null")
                        + '}';
    }

    /**
     * Prefixes every vid with a comma and space, then drops the first such separator: vids a and b
     * give [, a, b] and then [a, b]; an empty list gives [].
     */
    public String toOrderedSourceVidsString() {
        synchronized (LOCK) {
            StringBuilder joIds = new StringBuilder("[");
            orderedItems.forEach((sourceObject) -> {
                joIds.append(", ");
                joIds.append(sourceObject.getSourceVid());
            });
            joIds.append("]");
            return joIds.toString().replaceFirst(", ", "");
        }
    }

    /**
     * Formats every ordered object with toStringJobObject and joins them with
     * CollectionUtils.toString; CreateTapeCartridgeExecutionOrder logs this.
     */
    public String toStringJobObjects() {
        synchronized (LOCK) {
            List<String> joStrings = orderedItems.stream()
                            .map(sourceObject -> toStringJobObject(sourceObject))
                            .collect(Collectors.toList());
            return CollectionUtils.toString(joStrings);
        }
    }

    /**
     * Produces {V -> {Source=S, Target=T}}, where V is the object's inventory vid from
     * InventoryTypeService.toVid.
     */
    public String toStringJobObject(SourceObject sourceObject) {
        String sourceTarget = "{"
                        + MessageFormat.format("Source={0}, Target={1}",
                                               sourceObject.getSourceVid(),
                                               sourceObject.getTargetVid())
                        + "}";
        return "{"
                        + MessageFormat.format("{0} -> {1}", InventoryTypeService.toVid(sourceObject), sourceTarget)
                        + "}";
    }
}
