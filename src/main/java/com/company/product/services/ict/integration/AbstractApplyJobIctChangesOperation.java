/*
 * Keeps a job's or site recovery action's source items in step with the inventory, and leaves the
 * entry points and the per-type object builders to subclasses. The movement handlers compare the
 * parent's source containers and source objects against what is now found in inventory: backup
 * repositories, jobs or groups, or a policy rule group. They add new source objects, merge nested
 * containers, re-home objects that changed container, and detach or remove objects that left one.
 * handleModificationEvents turns per-object alarms such as new disks, NICs or migrated replicas
 * into component-mapping changes. Every step reports through alerter and persists through gr. The
 * class keeps no per-run state, so callers pass the parent and its live container and object lists
 * into each call, and some handlers change those lists in place.
 */
package com.company.product.services.ict.integration;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.event.EventError308;
import com.company.product.hypervisors.physical.ict.events.VmNewVolumeAddedAlarm;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.ReplicaContainerMigratedAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.SharePointNewSubSiteAddedAlarm;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.SourceLuMergedAvailableAlarm;
import com.company.product.services.ict.events.VmAutoRemovedFromJobAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmMovedFromSluToSluAlarm;
import com.company.product.services.ict.events.VmMovedOutOfSluAlarm;
import com.company.product.services.ict.events.VmMovedToSluAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNewDiskNotAddedAlarm;
import com.company.product.services.ict.events.VmNewNicAddedAlarm;
import com.company.product.services.ict.events.VmNewUnsupportedDiskAdded;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasPolicyRuleGroup;
import com.company.product.services.job.management.core.model.HasSourceObjects;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractApplyJobIctChangesOperation {

    /**
     * Receives the ICT-qualified alerter, used for log lines keyed by message id, for error
     * reporting and for lazy warning alarms.
     */
    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;
    /**
     * Used to look up inventory items by vid, to reattach detached source objects and to save or
     * save-and-flush entities.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected BackupObjectService backupObjectService;
    @Autowired
    protected GroupService groupService;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;
    /**
     * Read for two settings: whether inaccessible VMs are removed automatically, and the scope
     * used when mapping a new source item to an existing backup.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    protected PolicyService policyService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    /**
     * Used only by detectTargetVid, to list the repositories assigned to a transporter.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    /**
     * Used only by constructSourceObjectForWholeBackup, to find the job-management integration for
     * a backup object's hypervisor type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Entry point for applying the collected modification items to a job; the reason selects which
     * handlers a subclass runs.
     */
    public abstract void run(
            Job job, IctService.REASON reason, List<IctModificationItem> modificationItems
    ) throws IctServiceException;

    /**
     * Site recovery counterpart of run; the action is passed as the source parent to the shared
     * handlers.
     */
    public abstract void runOnSiteRecoveryAction(
            SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modificationItems
    ) throws IctServiceException;

    /**
     * Returns the highest position found across both lists, or 0 when both are empty or every
     * position is 0 or below. Callers increment the result before assigning it, so new items go
     * last: objects at 1 and 4 with a container at 6 give 6, and the next item added gets 7.
     */
    protected int getMaxPosition(
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects
    ) {
        int lastPosition = 0;

        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject.getPosition() > lastPosition) {
                lastPosition = sourceObject.getPosition();
            }
        }

        for (SourceContainer sourceContainer : sourceContainers) {
            if (sourceContainer.getPosition() > lastPosition) {
                lastPosition = sourceContainer.getPosition();
            }
        }

        return lastPosition;
    }

    /**
     * Gathers the target items of every job of the matching kind reachable from parent, so those
     * items can become candidates for the job being updated.
     */
    protected Collection<Identifiable> collectJobGroupTargetItems(
            Identifiable parent,
            Job excludedJob,
            List<String> excludedVidList,
            boolean isBackup,
            boolean isRealtimeReplication
    ) throws Exception {
        List<Identifiable> targetItems = new ArrayList<>();

        // isBackup wins over isRealtimeReplication; backup covers three job types, and the other
        // two branches cover one type each.
        List<Job.TYPE> effectedJobTypes = new ArrayList<>(1);
        if (isBackup) {
            effectedJobTypes.add(Job.TYPE.BACKUP);
            effectedJobTypes.add(Job.TYPE.BACKUP_COPY);
            effectedJobTypes.add(Job.TYPE.FILE_LEVEL);
        } else if (isRealtimeReplication) {
            effectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
        } else {
            effectedJobTypes.add(Job.TYPE.REPLICATION);
        }

        List<Job> jobs = null;
        // A job parent yields only itself; a group yields its subgroups from groupService, minus
        // excluded ones, and then the group itself.
        if (parent instanceof Job) {
            jobs = CollectionUtils.arl((Job) parent);
        } else if (parent instanceof Group) {
            List<Group> groups = groupService.getByGroup((Group) parent, true);
            groups.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));

            // The parent group is added after the exclusion filter, so its own jobs are still read
            // even if its vid is in excludedVidList.
            groups.add((Group) parent);
            jobs = jobService.getByGroup(groups);
        } else {
            // Any parent other than a job or a group is rejected with
            // FeatureNotSupportedException.
            throw new FeatureNotSupportedException();
        }

        for (Job job : jobs) {
            if (!effectedJobTypes.contains(job.getType())) continue;
            // Skips the job being updated, so a job never takes in its own target items as new
            // sources.
            if (excludedJob.getId().equals(job.getId())) continue;
            if (excludedVidList.contains(InventoryTypeService.toVid(job))) continue;

            targetItems.addAll(jobService.collectTargetItemsFromJob(job, isBackup));
        }

        return targetItems;
    }

    /**
     * Child job objects are ignored here; any other object is logged as removed, with the cause
     * carried by the modification, and then detached from its parent.
     */
    protected void handleSourceItemRemoved(
            Identifiable sourceObjectParent,
            SourceObject sourceObject,
            RemoveSourceItemModification modification
    ) throws Exception {
        if (sourceObject instanceof ChildJobObject) {
            return;
        }

        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        alerter.l7warn(
                logPrefixOptions,
                "services.ict.so.remove",
                modification.getName(), modification.getVid(), modification.getCause()
        );

        removeSourceObjectFromParent(sourceObjectParent, sourceObject);
    }

    /**
     * Removes the object through the job service call that fits the parent's type; any other
     * parent type is silently ignored.
     */
    protected void removeSourceObjectFromParent(Identifiable sourceObjectParent, SourceObject sourceObject)
            throws Exception
    {
        if (sourceObjectParent instanceof Job) {
            jobService.removeJobObjectFromJob(sourceObject);
        } else if (sourceObjectParent instanceof SiteRecoveryAction) {
            SiteRecoveryAction action = (SiteRecoveryAction) sourceObjectParent;
            jobService.removeSourceObjectFromSiteRecoveryAction(action, sourceObject);
        } else if (sourceObjectParent instanceof SourceObject) {
            jobService.removeChildSourceObjectFromSourceObject((SourceObject) sourceObjectParent, sourceObject);
        }
    }

    /**
     * Drops every component mapping whose id appears in the event. The match is by id, not by
     * instance; the caller saves the object afterwards.
     */
    private void handleVmMappingsRemoved(
            SourceObject sourceObject,
            VmMappingsRemovedEvent event
    ) {
        Set<Long> removedIds = new HashSet<>();
        for (ComponentMapping cm : event.getMappings()) {
            removedIds.add(cm.getId());
        }

        sourceObject.getComponentMappings().removeIf(cm -> removedIds.contains(cm.getId()));
    }

    /**
     * Handles objects whose container no longer yields them. Policy containers always remove the
     * object, the auto-remove setting removes it quietly, and otherwise the object is detached
     * from its container but kept.
     */
    protected void handleVmMovedOutOfSlu(
            Identifiable sourceParent,
            List<? extends SourceObject> sourceObjects
    ) throws Exception {
        // Defaults to false when the setting is absent, so the detach branch is the default
        // outcome.
        boolean autoRemoveNotFound = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);

        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        for (SourceObject sourceObject : sourceObjects) {
            SourceContainer parentContainer = sourceObject.getParentContainer();
            // Objects with no container were added on their own, so losing a container cannot
            // apply to them.
            if (parentContainer == null) {
                continue;
            }

            String sourceLuVid = parentContainer.getSourceVid();
            String sourceVid = sourceObject.getSourceVid();

            // Either lookup may return null once the item is gone from inventory; messages then
            // fall back to the raw vid.
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceLuVid);
            Identifiable sourceVm = (Identifiable) InventoryUtils.get(gr, sourceVid);

            // For a policy container the object no longer matches the rule. It is removed whatever
            // the setting says; a failed removal is logged, and the loop goes on with the next
            // object.
            if (isPolicyContainer(sourceLuVid)) {
                try {
                    alerter.l7info(
                            logPrefixOptions,
                            "services.ict.so.remove.vm.policy.rule.not.match",
                            sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid
                    );

                    removeSourceObjectFromParent(sourceParent, sourceObject);
                } catch (Exception e) {
                    alerter.error(e);
                }

                // The alarm needs the resolved VM, so a VM already missing from inventory is
                // removed without an alarm.
                if (sourceVm != null) {
                    alerter.alarmWarningLazy(
                            EventConstants.SOURCE.ICT,
                            new VmAutoRemovedFromJobAlarm(
                                    job, sourceVm,
                                    eventRenderingService.describe(
                                            EventConstants.ACTIVITY.NONE,
                                            InventoryTypeService.getTypeInfoFromInstance(sourceVm).getHvType()
                                    )
                            )
                    );
                }
            } else if (autoRemoveNotFound) {
                try {
                    alerter.l7info(
                            logPrefixOptions,
                            "services.ict.so.vm.move.out",
                            sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid
                    );

                    removeSourceObjectFromParent(sourceParent, sourceObject);
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7info(
                        logPrefixOptions,
                        "services.ict.so.vm.reset.container",
                        sourceVm != null ? sourceVm.getName() : sourceVid, sourceVid,
                        sourceLu != null ? sourceLu.getName() : sourceLuVid, sourceLuVid
                );

                // The object stays in the parent as a standalone item; it is saved at once because
                // the caller flushes only the job.
                sourceObject.setParentContainer(null);
                gr.save(sourceObject);

                if (sourceVm != null) {
                    alerter.alarmWarningLazy(
                            EventConstants.SOURCE.ICT,
                            new VmMovedOutOfSluAlarm(
                                    job, sourceVm, sourceLu,
                                    InventoryTypeService.getTypeInfoFromVid(sourceLuVid),
                                    eventRenderingService.describe(
                                            EventConstants.ACTIVITY.NONE,
                                            resolveHvType(sourceVm), InventoryTypeService.toVid(sourceVm)
                                    )
                            )
                    );
                }
            }
        }
    }

    /**
     * Takes the hypervisor type from the type info, but for a backup object that type info reports
     * NONE it uses the backup object's own hypervisor type.
     */
    private static CommonConstants.HvType resolveHvType(Identifiable sourceObject) {
        CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(sourceObject).getHvType();
        if (sourceObject instanceof BackupObject) {
            if (hvType == CommonConstants.HvType.NONE) {
                hvType = ((BackupObject) sourceObject).getHvType();
            }
        }

        return hvType;
    }

    /**
     * Returns false and does nothing when no object exists for the item. Otherwise it raises a
     * moved-between-containers alarm (or moved-into-container when there was no old container),
     * reassigns container and position, saves, and returns true. Callers use the result to decide
     * whether to build a new object instead.
     */
    protected boolean handleExistingSourceObjectMoveToAnotherSourceContainer(
            @N SourceObject existingSourceObject,
            Identifiable sourceParent,
            Identifiable sourceObjectItem,
            Identifiable newSourceLu,
            SourceContainer newSourceContainer,
            Integer newPosition
    ) throws Exception {
        if (existingSourceObject != null) {
            Job job = ictOperationUtilityService.getJob(sourceParent);

            if (existingSourceObject.getParentContainer() != null) {
                // getExisting is used for the old container, so its vid is expected to still
                // resolve.
                Identifiable oldSourceLu = (Identifiable) InventoryUtils.getExisting(
                        gr,
                        existingSourceObject.getParentContainer().getSourceVid()
                );

                alerter.alarmWarningLazy(
                        EventConstants.SOURCE.ICT,
                        new VmMovedFromSluToSluAlarm(
                                job,
                                sourceObjectItem,
                                oldSourceLu, newSourceLu,
                                eventRenderingService.describe(
                                        EventConstants.ACTIVITY.NONE,
                                        InventoryTypeService.getTypeInfoFromInstance(sourceObjectItem).getHvType(),
                                        InventoryTypeService.toVid(sourceObjectItem)
                                )
                        )
                );
            } else {
                alerter.alarmWarningLazy(
                        EventConstants.SOURCE.ICT,
                        new VmMovedToSluAlarm(
                                job, sourceObjectItem, newSourceLu,
                                eventRenderingService.describe(
                                        EventConstants.ACTIVITY.NONE,
                                        InventoryTypeService.getTypeInfoFromInstance(sourceObjectItem).getHvType(),
                                        InventoryTypeService.toVid(sourceObjectItem)
                                )
                        )
                );
            }

            // The new position is given by the caller, which counts it as used only when this
            // method returns true.
            existingSourceObject
                    .setParentContainer(newSourceContainer)
                    .setPosition(newPosition);

            gr.save(existingSourceObject);
            return true;
        }
        return false;
    }

    /**
     * Merges containers whose inventory item now sits under another container's item. The objects
     * of the inner container are moved to the outermost enclosing container, an alarm is raised,
     * and the inner container is removed from the passed list, which must therefore be modifiable.
     */
    protected void handleSourceLuMoveUnderAnotherSourceLu(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects
    ) throws Exception {
        // Maps an inner container's id to an enclosing container. A later outer container
        // overwrites an earlier entry, which the chain walk below resolves.
        Map<Long, SourceContainer> newOrder = new HashMap<>(2);
        for (SourceContainer psOuter : sourceContainers) {
            Hierarchical currentTarget = (Hierarchical) InventoryUtils.get(gr, psOuter.getSourceVid());
            if (currentTarget == null) continue;

            for (SourceContainer psInner : sourceContainers) {
                Hierarchical checkedTarget = (Hierarchical) InventoryUtils.get(gr, psInner.getSourceVid());
                // Skips a container paired with itself, where both lookups return the same
                // resolved instance, and any item not found in inventory.
                if (checkedTarget != null && checkedTarget != currentTarget) {
                    if (CommonUtils.isParentOf(currentTarget, checkedTarget)) {
                        newOrder.put(psInner.getId(), psOuter);
                    }
                }
            }
        }

        if (!newOrder.isEmpty()) {
            Job job = ictOperationUtilityService.getJob(sourceParent);
            Iterator<? extends SourceContainer> iterator = sourceContainers.iterator();
            while (iterator.hasNext()) {
                SourceContainer ps = iterator.next();
                if (!newOrder.containsKey(ps.getId())) continue;
                SourceContainer replacementItem = newOrder.get(ps.getId());

                // Walks to the top of the nesting chain. For A containing B containing C, in list
                // order A, B, C, the map ends as {B→A, C→B}, so C resolves through B to A.
                while (newOrder.containsKey(replacementItem.getId())) {
                    replacementItem = newOrder.get(replacementItem.getId());
                }

                alerter.alarmWarningLazy(
                        EventConstants.SOURCE.ICT,
                        new SourceLuMergedAvailableAlarm(
                            job,
                            (Identifiable) InventoryUtils.getExisting(gr, ps.getSourceVid()),
                            (Identifiable) InventoryUtils.getExisting(gr, replacementItem.getSourceVid())
                        )
                );

                for (SourceObject so : sourceObjects) {
                    // Only objects that belonged to the merged container are moved; objects with
                    // no container are left alone.
                    if (so.getParentContainer() != null && so.isSameParent(ps)) {
                        so.setParentContainer(replacementItem);
                        gr.save(so);
                    }
                }

                // Removes the merged container from the caller's list, so later steps of the same
                // run no longer see it.
                iterator.remove();
            }
        }
    }

    /**
     * Matches only names ending in the screenshot-verification suffix; a null or empty name is
     * false.
     */
    protected boolean isVmTempForScreenshotVerification(String vmName) {
        if (vmName != null && !vmName.isEmpty()) {
            return vmName.endsWith("-recovered-only-for-sv");
        } else {
            return false;
        }
    }

    /**
     * Adds, for policy containers and backup-repository containers, the backup objects that are
     * not yet sources of this parent. Unlike the job and group path, it never moves or removes
     * existing objects. The job is flushed once at the end.
     */
    private void handleRepositoryItemsMovements(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects,
            List<String> excludedVidList
    ) throws Exception {
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Job job = ictOperationUtilityService.getJob(sourceParent);

        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        Set<String> targetVidSet = getTargetVidSet(sourceObjects);
        for (SourceContainer sourceContainer : sourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Containers of any other type are left untouched by this path.
            if (!isPolicyContainer(sourceContainer.getSourceVid())
                    && (sourceLuTypeInfo.getType() != ResourceConstants.TYPE.BACKUP_REPOSITORY))
            {
                continue;
            }

            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                continue;
            }

            Collection<BackupObject> boList;
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                boList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                boList = backupObjectService.getByRepository((BackupRepository) sourceLu, null, true);
            }

            // Drops objects the job type cannot take; for backup copy and tape jobs only top-level
            // backup objects remain.
            boList = (Collection<BackupObject>) this.filterSourceItemsByJob(boList, job);

            // Restricted to this container, so an item already held by another container is not
            // skipped here.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(
                    sourceObjects, sourceContainer
            );

            for (BackupObject backupObject : boList) {
                String sourceVid = InventoryTypeService.toVid(backupObject);
                // Skips excluded vids, items already in this container, and items already used as
                // another object's target, in that order.
                if (excludedVidList.contains(sourceVid)) continue;
                if (currentLuSourceVidSet.containsKey(sourceVid)) continue;
                if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, backupObject.getName())) continue;

                if (!backupObject.isAccessible()) {
                    alerter.l7info(
                            logPrefixOptions,
                            "services.job.ict.bo.cannot.add",
                            backupObject.getName(), sourceLu.getName()
                    );
                    continue;
                }

                CheckEncryptionStateResponse response =
                        backupObjectService.getBackupObjectEncryptionState(backupObject);
                // A backup object whose encryption password is not available is skipped without a
                // log line.
                if (RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE.equals(response.getEncryptionState()
                        .getTwo())) {
                    continue;
                }

                //NOTE: it was checked above that bo is not bound (via sourceObjects - currentLuSourceVidSet),
                //so it's safe to do create using new VM
                lastPosition++;
                // The position is consumed before the build, so a null result or a skipped add
                // leaves a gap. With a last position of 5, a rejected candidate takes 6 and the
                // next one added gets 7.
                SourceObject sourceObject = constructSourceObject(
                        sourceParent,
                        sourceContainer,
                        sourceLu,
                        backupObject,
                        lastPosition,
                        logPrefixOptions
                );
                if (sourceObject != null) {
                    // The first two checks are false in this class; only the SaaS-repository check
                    // can skip here unless a subclass overrides them.
                    boolean skipAdd = isSkipAddSourceVmTemplateToParent(sourceObject, job)
                            || isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(sourceParent, sourceObject)
                            || isSkipAddSourceVmToParentHasSaasRepository(sourceContainer);

                    if (!skipAdd) {
                        addSourceObjectToParent(sourceParent, sourceObject);
                        alerter.alarmWarningLazy(
                                EventConstants.SOURCE.ICT,
                                new SourceItemAutoAddedToJobAlarm(
                                        job,
                                        backupObject,
                                        eventRenderingService.describe(
                                                EventConstants.ACTIVITY.NONE,
                                                backupObject.getHvType(),
                                                InventoryTypeService.toVid(backupObject)
                                        )
                                )
                        );
                    }
                }
            }
        }

        // One flush persists every object added to the job during the loop.
        gr.saveAndFlush(job);
    }

    /**
     * Chooses how to build a source object from the candidate's class and the parent's job or
     * action type. It returns null when the candidate is inaccessible or its hypervisor type or
     * replication state does not fit, and throws FeatureNotSupportedException for unsupported
     * combinations, which ends the caller's scan.
     */
    private SourceObject constructSourceObject(
            Identifiable sourceParent, SourceContainer sourceContainer, Identifiable sourceLu, Identifiable candidate,
            int position, Options logPrefixOptions
    ) throws Exception {
        SourceObject sourceObject = null;
        String sourceVid = InventoryTypeService.toVid(candidate);

        if (candidate instanceof BackupObject) {
            BackupObject backupObject = (BackupObject) candidate;
            if (!backupObject.isAccessible()) {
                alerter.l7info(
                        logPrefixOptions, "services.job.ict.bo.cannot.add", backupObject.getName(), sourceLu.getName()
                );
                return null;
            }

            // Backup-object candidates are accepted only for job parents.
            if (!(sourceParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = ((Job) sourceParent);
            switch (job.getType()) {
                case BACKUP_COPY:
                case RECOVERY_BACKUPS_FROM_TAPE: {
                    // Whole-backup copies apply no hypervisor-type check; the repository support
                    // check happens inside the builder.
                    sourceObject = constructSourceObjectForWholeBackup(sourceParent, sourceContainer, backupObject, position);
                    break;
                }
                case RECOVERY_VMS: {
                    // A hypervisor mismatch yields null rather than an exception, so the candidate
                    // is just not added.
                    if(job.getHvType() == backupObject.getHvType()) {
                        sourceObject =  constructSourceObjectForRecovery(
                                sourceParent, sourceContainer, sourceVid, position,
                                jobOperationUtilityService.createTargetObjectName(
                                        Job.TYPE.RECOVERY_VMS, job.getJobOptions().getNamingType(), backupObject.getName(), null
                                ),
                                backupObject
                        );
                    }
                    break;
                }
                case RECOVERY_VMS_FROM_TAPE: {
                    if(job.getHvType() == backupObject.getHvType()) {
                        sourceObject =  constructSourceObjectForRecovery(
                                sourceParent, sourceContainer, sourceVid, position,
                                jobOperationUtilityService.createTargetObjectName(
                                        Job.TYPE.RECOVERY_VMS_FROM_TAPE,
                                        job.getJobOptions().getNamingType(),
                                        backupObject.getName(),
                                        null
                                ),
                                backupObject
                        );
                    }
                    break;
                }
                case REPLICATION: {
                    if (job.getHvType() == backupObject.getHvType()) {
                        sourceObject = constructSourceObjectForReplicationFromBackup(
                                sourceParent,
                                sourceContainer,
                                sourceVid,
                                position,
                                jobOperationUtilityService.createTargetObjectName(
                                        Job.TYPE.REPLICATION,
                                        job.getJobOptions().getNamingType(),
                                        backupObject.getName(),
                                        null
                                ),
                                backupObject
                        );
                    }
                    break;
                }
                case FLASH_BOOT: {
                    if (job.getHvType() == backupObject.getHvType()) {
                        sourceObject = constructSourceObjectForFlashBoot(
                                sourceParent,
                                sourceContainer,
                                sourceVid,
                                position,
                                jobOperationUtilityService.createTargetObjectName(
                                        Job.TYPE.FLASH_BOOT,
                                        job.getJobOptions().getNamingType(),
                                        backupObject.getName(),
                                        null
                                ),
                                backupObject
                        );
                    }
                    break;
                }
                default:
                    throw new FeatureNotSupportedException();
            }
        } else if (candidate instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) candidate;
            if (!vm.isAccessible()) {
                alerter.l7info(logPrefixOptions, "services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
                return null;
            }

            // Failover builders take only VMs not already in failover state, and failback builders
            // only VMs that are, with hypervisor types matching in both cases.
            if (sourceParent instanceof Job) {
                Job job = ((Job) sourceParent);
                switch (job.getType()) {
                    case REPLICA_FAILOVER:
                    case REAL_TIME_REPLICA_FAILOVER: {
                        if (!VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState())
                                && job.getHvType() == vm.getHvType())
                        {
                            sourceObject = constructSourceObjectForFailover(
                                    sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm
                            );
                        }
                        break;
                    }
                    case REPLICA_FAILBACK: {
                        if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState())
                                && job.getHvType() == vm.getHvType())
                        {
                            sourceObject = constructSourceObjectForFailback(
                                    sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm
                            );
                        }
                        break;
                    }
                    default:
                        throw new FeatureNotSupportedException();
                }
            } else if (sourceParent instanceof SiteRecoveryAction) {
                SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                // Site recovery actions apply the same failover and failback rules, with the
                // action type in place of the job type.
                if (SiteRecoveryActionUtils.isFailoverAction(action)) {
                    if (!VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState())
                            && action.getHvType() == vm.getHvType())
                    {
                        sourceObject = constructSourceObjectForFailover(
                                sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm
                        );
                    }
                } else if (SiteRecoveryActionUtils.isFailbackAction(action)) {
                    if (VirtualMachine.REPLICATION_STATE.FAILOVER.equals(vm.getReplicationState())
                            && action.getHvType() == vm.getHvType())
                    {
                        sourceObject = constructSourceObjectForFailback(
                                sourceParent, sourceContainer, sourceVid, position, vm.getName(), vm
                        );
                    }
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                throw new FeatureNotSupportedException();
            }
        } else {
            throw new FeatureNotSupportedException();
        }

        return sourceObject;
    }

    /**
     * Builds a child source object for a child backup object; only job parents with a backup-copy
     * or recovery-VMs type are supported. An inaccessible candidate gives null, and every other
     * combination throws FeatureNotSupportedException.
     */
    private SourceObject constructChildSourceObject(
            Identifiable sourceParent, SourceObject sourceObject, Identifiable sourceLu, Identifiable candidate,
            int position, Options logPrefixOptions
    ) {
        SourceObject childSourceObject = null;
        String childSourceVid = InventoryTypeService.toVid(candidate);

        if (candidate instanceof BackupObject) {
            BackupObject backupObject = (BackupObject) candidate;
            if (!backupObject.isAccessible()) {
                alerter.l7info(
                        logPrefixOptions,
                        "services.job.ict.bo.cannot.add",
                        backupObject.getName(), sourceLu.getName()
                );
                return null;
            }

            if (sourceParent instanceof Job) {
                Job job = ((Job) sourceParent);
                switch (job.getType()) {
                    case BACKUP_COPY: {
                        childSourceObject = constructChildSourceObjectForBackupCopy(sourceObject, candidate, position);
                        break;
                    }
                    // Relies on constructChildSourceObjectForRecovery, which returns null in this
                    // class, so no child is added unless a subclass overrides it.
                    case RECOVERY_VMS: {
                        if (job.getHvType() == backupObject.getHvType()) {
                            childSourceObject = constructChildSourceObjectForRecovery(
                                    sourceParent, sourceObject, childSourceVid, position,
                                    jobOperationUtilityService.createTargetObjectName(
                                            Job.TYPE.RECOVERY_VMS, job.getJobOptions().getNamingType(), backupObject.getName(), null
                                    ),
                                    backupObject
                            );
                        }
                        break;
                    }
                    default:
                        throw new FeatureNotSupportedException();
                }
                return childSourceObject;
            } else {
                throw new FeatureNotSupportedException();
            }
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Creates a child object that copies the parent object's target, target container and target
     * storage, and takes its names from the candidate. Several setters run twice; the later call
     * wins, so targetVid and targetLuCurrentVid end with the parent's values. Nothing is saved
     * here.
     */
    private SourceObject constructChildSourceObjectForBackupCopy(
            SourceObject sourceObject,
            Identifiable candidate,
            int position
    ) {
        SourceObject childSourceObject = new ChildJobObject();

        childSourceObject
                .setPosition(position)
                .setSourceVid(InventoryTypeService.toVid(candidate))
                .setSavepointVid(null)
                .setTargetVid(null)
                .setCustomState(null)
                .setFlags(0L)
                .setAppAwareEnabled(false)
                .setTargetLuVid(null)
                .setTargetLuCurrentVid(null)
                .setTargetName(candidate.getName())
                .setTargetCurrentName(candidate.getName())
                .setTargetVid(sourceObject.getTargetVid())
                .setTargetLuVid(sourceObject.getTargetLuVid())
                .setTargetStorageVid(sourceObject.getTargetStorageVid())
                .setTargetLuCurrentVid(sourceObject.getTargetLuVid())
                .setTargetStorageCurrentVid(sourceObject.getTargetStorageVid())
                .setAppAwareEnabled(false)
                .setExchangeLogTruncationEnabled(false)
                .setSqlLogTruncationEnabled(false)
                .setReipEnabled(false)
        ;

        return childSourceObject;
    }

    /**
     * Adds in memory only; callers persist by flushing the job or parent. Parents without a
     * source-object list are rejected.
     */
    protected void addSourceObjectToParent(Identifiable sourceObjectParent, SourceObject sourceObject) {
        if (sourceObjectParent instanceof HasSourceObjects) {
            ((HasSourceObjects) sourceObjectParent).addSourceObject(sourceObject);
            return;
        }

        throw new FeatureNotSupportedException();
    }

    /**
     * Lets the parent create the concrete source-object class it stores; parents without a
     * source-object list are rejected.
     */
    protected SourceObject createNewSourceObject(Identifiable sourceObjectParent) {
        if (sourceObjectParent instanceof HasSourceObjects) {
            return ((HasSourceObjects) sourceObjectParent).createNewSourceObject();
        }

        throw new FeatureNotSupportedException();
    }

    /**
     * Convenience overload for callers that are not real-time replication.
     */
    protected void handleJobGroupItemsMovements(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects,
            List<String> excludedVidList,
            boolean isBackup
    ) throws Exception {
        handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, isBackup, false);
    }

    /**
     * Reconciles a parent whose containers are jobs, groups or policies against the items those
     * containers yield now. It merges nested containers, adds new items, re-homes items that
     * changed container, and passes items no container claimed to handleVmMovedOutOfSlu.
     */
    protected void handleJobGroupItemsMovements(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects,
            List<String> excludedVidList,
            boolean isBackup,
            boolean isRealtimeReplication
    ) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        // Taken before the merge; merging changes only parent containers, not positions.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);

        handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

        // Built over every object regardless of container, so an item found in a new container can
        // be matched to its existing object and moved instead of duplicated.
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // Starts as every current source vid and shrinks as candidates account for them; what
        // remains at the end is treated as moved out.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        //traverse list copy to avoid ConcurrentModificationException
        List<SourceContainer> initialSourceContainers = new ArrayList<>(sourceContainers);

        Set<String> targetVidSet = getTargetVidSet(sourceObjects);
        // Iterates a copy because missing containers are removed from sourceContainers inside the
        // loop.
        for (SourceContainer sourceContainer : initialSourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            Map<String, ? extends SourceObject>
                    sourceVidToSourceObjectMapping =
                    getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            //containers of other types we consider just as sourceVids
            if (!isPolicyContainer(sourceContainer.getSourceVid()) &&
                    (sourceLuTypeInfo.getType() != ResourceConstants.TYPE.JOB &&
                            sourceLuTypeInfo.getType() != ResourceConstants.TYPE.GROUP)
            ) {
                // Objects under these containers are never treated as moved out, so their vids
                // leave the leftover set here.
                if (!sourceVidToSourceObjectMapping.isEmpty()) {
                    sourceVidToSourceObjectMapping.values().stream().map(o -> o.getSourceVid()).toList()
                            .forEach(sourceVidSet::remove);
                }
                continue;
            }

            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            if (sourceLu == null) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.cannot.find.lu2", sourceContainer.getSourceVid());
                // The missing container is dropped from the caller's list. Its objects stay in the
                // leftover set unless another container yields them, and are then handled as moved
                // out.
                sourceContainers.remove(sourceContainer);
                continue;
            }

            Collection<Identifiable> candidateList;
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                candidateList = collectJobGroupTargetItems(
                        sourceLu, job, excludedVidList, isBackup, isRealtimeReplication
                );
            }

            candidateList = (Collection<Identifiable>) this.filterSourceItemsByJob(candidateList, job);
            for (Identifiable candidate : candidateList) {
                String sourceVid = InventoryTypeService.toVid(candidate);
                // Removed before the exclusion checks, so an excluded or already-present candidate
                // still counts as accounted for and is not treated as moved out.
                sourceVidSet.remove(sourceVid);
                if (excludedVidList.contains(sourceVid)) continue;
                if (sourceVidToSourceObjectMapping.containsKey(sourceVid)) continue;

                Set<String> parentVidList = new HashSet<>();
                if (!Collections.disjoint(excludedVidList, parentVidList)) continue;
                if (isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, candidate.getName())) continue;

                // An existing object held by another container, or by none, is moved here and
                // takes the next position.
                SourceObject existingSourceObject = mappings.get(sourceVid);
                if (handleExistingSourceObjectMoveToAnotherSourceContainer(
                        existingSourceObject, job, candidate, sourceLu, sourceContainer, lastPosition + 1)
                ) {
                    lastPosition++;
                } else {
                    // The position is consumed even when the build returns null or the add is
                    // skipped.
                    lastPosition++;
                    SourceObject sourceObject = constructSourceObject(
                            sourceParent,
                            sourceContainer,
                            sourceLu,
                            candidate,
                            lastPosition,
                            logPrefixOptions
                    );

                    boolean skipAdd = sourceObject != null
                            && (isSkipAddSourceVmTemplateToParent(sourceObject, job)
                                    || isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(sourceParent, sourceObject)
                                    || isSkipAddSourceVmToParentHasSaasRepository(sourceContainer));

                    if (sourceObject != null && !skipAdd) {
                        addSourceObjectToParent(sourceParent, sourceObject);
                        alerter.alarmWarningLazy(
                                EventConstants.SOURCE.ICT,
                                new SourceItemAutoAddedToJobAlarm(
                                        job,
                                        candidate,
                                        eventRenderingService.describe(
                                                EventConstants.ACTIVITY.NONE,
                                                InventoryTypeService.getTypeInfoFromInstance(candidate).getHvType(),
                                                InventoryTypeService.toVid(candidate)
                                        )
                                )
                        );
                    }
                }
            }
        }

        // Passes the objects from mappings whose vids no container produced in this run.
        handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));
        // Persists added and moved objects in one flush after the moved-out handling.
        gr.saveAndFlush(job);
    }

    /**
     * Repository discovery and backup-object creation use the repository path only; every other
     * reason uses the job and group path with backup job types.
     */
    protected void handleRepositoryAndJobGroupItemsMovements(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects,
            List<String> excludedVidList,
            IctService.REASON reason
    ) throws Exception {
        if (IctService.REASON.AFTER_REPOSITORY_DISCOVERY.equals(reason)
                || IctService.REASON.AFTER_CREATED_BACKUP_OBJECT.equals(reason)) {
            handleRepositoryItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList);
            return;
        }

        handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, true);
    }

    /**
     * The reason is not used; tape parents always go through the job and group path with backup
     * job types.
     */
    protected void handleTapeAndJobGroupItemsMovements(
            Identifiable sourceParent,
            List<? extends SourceContainer> sourceContainers,
            List<? extends SourceObject> sourceObjects,
            List<String> excludedVidList,
            IctService.REASON reason
    ) throws Exception {
        handleJobGroupItemsMovements(sourceParent, sourceContainers, sourceObjects, excludedVidList, true);
    }

    /**
     * Applies every event of every modification item to its source object. An event with no
     * handler, or a null event, throws and stops all remaining items. Whether the object is saved
     * differs by event type, as each case shows.
     */
    protected void handleModificationEvents(List<IctModificationItem> candidatesForModification) throws Exception {
        for (IctModificationItem modificationItem : candidatesForModification) {
            List<BasicEvent> modifications = modificationItem.getModificationEvents();
            // The job is used only to suppress the unsupported-disk alarm for real-time
            // replication jobs.
            Job job = ictOperationUtilityService.getJob(modificationItem.getSourceObjectParent());

            // Apply modification to correspond objects
            for (BasicEvent modification : modifications) {
                SourceObject sourceObject = modificationItem.getSourceObject();
                String sourceVid = sourceObject.getSourceVid();

                // Reattached for each event, since an earlier event may have saved or removed it;
                // an object already gone is logged and skipped.
                sourceObject = gr.reattach(sourceObject);
                if (sourceObject == null) {
                    alerter.l7info("services.job.ict.so.removed.skip.modification.handling", sourceVid);
                    continue;
                }

                Identifiable sourceObjectParent = modificationItem.getSourceObjectParent();

                switch (modification) {
                    // A remapped disk is logged rather than alarmed; the object is saved only when
                    // the handler reports a change.
                    case VmNewDiskAddedAlarm alarm -> {
                        if (handleVmNewDiskAdded(sourceObjectParent, sourceObject, alarm)) {
                            if (!alarm.isRemapped()) {
                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
                            } else {
                                alerter.l7info(
                                        "services.job.ict.mapping.remapped",
                                        alarm.getExistingMapping().getSourceVid(),
                                        alarm.getDiskVid()
                                );
                            }

                            gr.save(sourceObject);
                        }
                    }
                    case VmNewVolumeAddedAlarm vmNewVolumeAddedAlarm -> {
                        if (handleVmNewVolumeAdded(sourceObject, vmNewVolumeAddedAlarm)) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
                        }
                        gr.save(sourceObject);
                    }
                    case VmNewDiskNotAddedAlarm vmNewDiskNotAddedAlarm -> {
                        if (handleVmNewDiskNotAdded(sourceObject, vmNewDiskNotAddedAlarm)) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
                        }
                        gr.save(sourceObject);
                    }
                    case VmNewUnsupportedDiskAdded vmNewUnsupportedDiskAdded -> {
                        // The SKIP mapping is always added, but real-time replication jobs get no
                        // alarm for it.
                        if (handleVmNewUnsupportedDiskAdded(sourceObject, vmNewUnsupportedDiskAdded)
                                && job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
                        }
                        gr.save(sourceObject);
                    }
                    // NIC events never raise an alarm; the handler reports a change only for
                    // remapped NICs, so nothing is saved otherwise.
                    case VmNewNicAddedAlarm alarm -> {
                        if (handleVmNewNicAdded(sourceObject, alarm)) {
                            if (alarm.isRemapped()) {
                                alerter.l7info(
                                        "services.job.ict.mapping.remapped",
                                        alarm.getExistingMapping().getSourceVid(),
                                        alarm.getNicVid()
                                );
                            }

                            gr.save(sourceObject);
                        }
                    }
                    case SharePointNewSubSiteAddedAlarm alarm -> {
                        if (handleSharePointNewSubSiteAdded(sourceObject, alarm)) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, modification);
                        }
                        gr.save(sourceObject);
                    }
                    // The base handler throws unless a subclass overrides it, so this event fails
                    // the loop in this class.
                    case ReplicaStorageMigratedAlarm alarm -> {
                        if (handleReplicaStorageMigrated(sourceObject, alarm)) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
                            gr.save(sourceObject);
                        }
                    }
                    case ReplicaContainerMigratedAlarm alarm -> {
                        if (handleReplicaContainerMigrated(sourceObject, alarm)) {
                            alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
                            gr.save(sourceObject);
                        }
                    }
                    case VmMappingsRemovedEvent vmMappingsRemovedEvent -> {
                        handleVmMappingsRemoved(sourceObject, vmMappingsRemovedEvent);
                        gr.save(sourceObject);
                    }
                    case RemoveSourceItemModification removeSourceItemModification ->
                            handleSourceItemRemoved(
                                    modificationItem.getSourceObjectParent(), sourceObject, removeSourceItemModification
                            );
                    // Makes unknown or null events fail loudly instead of being dropped.
                    case null, default -> throw new FeatureNotSupportedException();
                }
            }
        }
    }

    /**
     * Hook for replica storage migration; in this class it throws FeatureNotSupportedException.
     */
    protected boolean handleReplicaStorageMigrated(SourceObject sourceObject, ReplicaStorageMigratedAlarm event) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Points both the desired and the current target container at the migrated container and
     * clears the custom state; always reports a change.
     */
    private boolean handleReplicaContainerMigrated(SourceObject sourceObject, ReplicaContainerMigratedAlarm event) {
        sourceObject
                .setTargetLuCurrentVid(event.getTargetContainerVid())
                .setTargetLuVid(event.getTargetContainerVid())
                .setCustomState(null);

        return true;
    }

    /**
     * A remapped disk copies the existing mapping's source vid, type and target but takes the new
     * disk's identifier; otherwise a NORMAL mapping with no target is added. The identifier always
     * comes from the event's disk vid.
     */
    protected boolean handleVmNewDiskAdded(
            Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event
    ) throws Exception {
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(
                    existingMapping.getSourceVid(),
                    existingMapping.getType(),
                    existingMapping.getTargetVid(),
                    existingMapping.getTarget(),
                    sourceIdentifier
            );
        } else {
            sourceObject.addNewComponentMapping(
                    event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, sourceIdentifier
            );
        }

        return true;
    }

    /**
     * Adds a NORMAL mapping with no target for the new volume; always reports a change.
     */
    protected boolean handleVmNewVolumeAdded(
            SourceObject sourceObject, VmNewVolumeAddedAlarm event
    ) {
        String sourceIdentifier = getVolumeIdentifier(event.getVolumeVid());
        sourceObject.addNewComponentMapping(
                event.getVolumeVid(), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, sourceIdentifier
        );

        return true;
    }

    /**
     * Records the disk with a SKIP mapping, so it is tracked but excluded; always reports a
     * change.
     */
    private boolean handleVmNewDiskNotAdded(SourceObject sourceObject, VmNewDiskNotAddedAlarm event) {
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        sourceObject.addNewComponentMapping(
                event.getDiskVid(), ComponentMapping.MAPPING_TYPE.SKIP, null, null, sourceIdentifier
        );

        return true;
    }

    /**
     * Unsupported disks are recorded the same way, as SKIP mappings with their disk identifier.
     */
    private boolean handleVmNewUnsupportedDiskAdded(SourceObject sourceObject, VmNewUnsupportedDiskAdded event) {
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        sourceObject.addNewComponentMapping(
                event.getDiskVid(), ComponentMapping.MAPPING_TYPE.SKIP, null, null, sourceIdentifier
        );

        return true;
    }

    /**
     * Only a remapped NIC changes the object: a NIC mapping is derived from the existing mapping.
     */
    private boolean handleVmNewNicAdded(SourceObject sourceObject, VmNewNicAddedAlarm event) {
        if (!event.isRemapped()) {
            return false;
        }

        ComponentMapping existingMapping = event.getExistingMapping();
        sourceObject.addNewNicComponentMappingFromExistingComponent(event.getNicVid(), existingMapping);

        return true;
    }

    /**
     * Sub-sites are mapped NORMAL with no target and no identifier.
     */
    private boolean handleSharePointNewSubSiteAdded(SourceObject sourceObject, SharePointNewSubSiteAddedAlarm event) {
        sourceObject.addNewComponentMapping(
                event.getSubSiteVid(), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null
        );

        return true;
    }

    /**
     * Casts the resolved item, so a vid of another type throws ClassCastException.
     */
    protected String getDiskIdentifier(String diskVid) {
        return ((VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid)).getDiskIdentifier();
    }

    protected String getVolumeIdentifier(String volumeVid) {
        return ((Volume) InventoryUtils.getExisting(gr, volumeVid)).getVolumeIdentifier();
    }

    protected String getNicIdentifier(String nicVid) {
        return ((VmVirtualNic) InventoryUtils.getExisting(gr, nicVid)).getNicIdentifier();
    }

    /**
     * With a null container every object is included; otherwise only those under that container.
     * Duplicate source vids keep the last object. An empty input gives an immutable empty map, so
     * callers copy its keys before changing them.
     */
    protected Map<String, ? extends SourceObject> getSourceVidToSourceObjectMapping(
            List<? extends SourceObject> sourceObjects,
            @N SourceContainer sourceContainer
    ) {
        if (sourceObjects.isEmpty()) return Collections.emptyMap();

        Map<String, SourceObject> mappings = new HashMap<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceContainer != null && !sourceObject.isSameParent(sourceContainer)) continue;
            mappings.put(sourceObject.getSourceVid(), sourceObject);
        }

        return mappings;
    }

    /**
     * Keyed by the child's source vid; a duplicate vid keeps the last child.
     */
    protected Map<String, ? extends SourceObject> getChildSourceVidToSourceObjectMapping(SourceObject sourceObject) {
        Map<String, SourceObject> mappings = new HashMap<>();

        List<? extends SourceObject> childSos = sourceObject.getChildren();
        for (SourceObject childSo : childSos) {
            mappings.put(childSo.getSourceVid(), childSo);
        }

        return mappings;
    }

    /**
     * Collects non-null target vids; an empty input gives an immutable empty set.
     */
    protected Set<String> getTargetVidSet(List<? extends SourceObject> sourceObjects) {
        if (sourceObjects.isEmpty()) return Collections.emptySet();

        Set<String> targetVidSet = new HashSet<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject.getTargetVid() != null) {
                targetVidSet.add(sourceObject.getTargetVid());
            }
        }

        return targetVidSet;
    }

    /**
     * Refuses an item that an existing object already uses as its target, and logs why; returns
     * true when the item must be skipped.
     */
    protected boolean isBeingUsedAsTarget(
            String vid,
            Set<String> targetVidSet,
            Options logPrefixOptions,
            String itemName
    ) {
        if (targetVidSet.contains(vid)) {
            alerter.l7info(
                    logPrefixOptions,
                    "services.job.ict.cannot.add.being.used.as.target",
                    itemName, vid
            );
            return true;
        }

        return false;
    }

    /**
     * Subclass hook for recovery-VMs jobs, including from tape; returning null leaves the
     * candidate out.
     */
    protected abstract SourceObject constructSourceObjectForRecovery(
            Identifiable sourceParent,
            SourceContainer sourceContainer,
            String sourceVid,
            int position,
            String targetName,
            BackupObject backupObject
    );

    /**
     * Returns null in this class, so recovery-VMs child objects are created only if a subclass
     * overrides this.
     */
    protected SourceObject constructChildSourceObjectForRecovery(
            Identifiable sourceParent,
            SourceObject sourceObject,
            String childSourceVid,
            int position,
            String targetName,
            BackupObject bo
    ) {
        return null;
    }

    /**
     * Subclass hook for flash-boot jobs; a null result leaves the candidate out.
     */
    protected abstract SourceObject constructSourceObjectForFlashBoot(
            Identifiable sourceObjectParent,
            SourceContainer sourceContainer,
            String sourceVid,
            int position,
            String targetName,
            BackupObject backupObject
    );

    /**
     * Subclass hook for failover; targetName is the VM's own name.
     */
    protected abstract SourceObject constructSourceObjectForFailover(
            Identifiable sourceParent,
            SourceContainer sourceContainer,
            String sourceVid,
            int position,
            String targetName,
            VirtualMachine vm
    );

    /**
     * Subclass hook for failback; targetName is the VM's own name.
     */
    protected abstract SourceObject constructSourceObjectForFailback(
            Identifiable sourceParent,
            SourceContainer sourceContainer,
            String sourceVid,
            int position,
            String targetName,
            VirtualMachine vm
    );

    /**
     * Subclass hook for replication jobs that use a backup object as their source.
     */
    protected abstract SourceObject constructSourceObjectForReplicationFromBackup(
            Identifiable sourceParent,
            SourceContainer sourceContainer,
            String sourceVid,
            int position,
            String targetName,
            BackupObject backupObject
    );

    /**
     * Builds a whole-backup source object targeting the container's first target, which must
     * exist, because getFirst on an empty list throws. When that target is a backup repository,
     * the repository type and data storage type must both be supported for the backup's source
     * type; otherwise an EventError308 alarm is raised and null returned.
     */
    private SourceObject constructSourceObjectForWholeBackup(
            Identifiable sourceParent,
            SourceContainer sourceContainer,
            BackupObject sourceBackupObject,
            int position
    ) throws Exception {

        String targetStorageVid = sourceContainer.getTargetVid().getFirst();
        StorageType targetStorage = (StorageType) InventoryUtils.getExisting(gr, targetStorageVid);

        // Targets that are not backup repositories skip the support check entirely.
        if (targetStorage instanceof BackupRepository) {
            BackupRepository.TYPE repoType = ((BackupRepository) targetStorage).getType();

            JobManagementIntegration integration = integrationLocatorService
                    .getIntegrations(JobManagementIntegration.class)
                    .get(sourceBackupObject.getHvType());

            BackupObject.SOURCE_TYPE sourceType = sourceBackupObject.getSourceType();
            List<BackupRepository.TYPE> types = integration.getSupportedRepoTypes(sourceType);
            Job job = ictOperationUtilityService.getJob(sourceParent);

            BackupRepository.DATA_STORAGE_TYPE storageType = ((BackupRepository) targetStorage).getDataStorageType();
            List<BackupRepository.DATA_STORAGE_TYPE> storageTypes = integration.getSupportedStorageTypes(sourceType);

            if (!types.contains(repoType) || !storageTypes.contains(storageType)) {
                String sourceLuVid = sourceContainer.getSourceVid();
                Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceLuVid);

                alerter.alarmWarningLazy(
                        EventConstants.SOURCE.ICT,
                        new EventError308(job, sourceLu, sourceBackupObject)
                );

                return null;
            }
        }

        // Desired and current target storage both start at the container's target; the target vid
        // and container are left empty.
        return createNewSourceObject(sourceParent)
                .setParentContainer(sourceContainer)
                .setPosition(position)
                .setSourceVid(InventoryTypeService.toVid(sourceBackupObject))
                .setSavepointVid(null)
                .setTargetVid(null)
                .setCustomState(null)
                .setFlags(0L)
                .setAppAwareEnabled(false)
                .setTargetLuVid(null)
                .setTargetLuCurrentVid(null)
                .setTargetName(sourceBackupObject.getName())
                .setTargetCurrentName(sourceBackupObject.getName())
                .setTargetStorageVid(targetStorageVid)
                .setTargetStorageCurrentVid(targetStorageVid)
                .setTargetStoragePath(null)
                .setTargetStorageCurrentPath(null);
    }

    /**
     * Same as the full overload with no target pool.
     */
    protected SourceObject constructSourceObjectForVm(
            Identifiable sourceParent,
            @N SourceContainer sourceContainer,
            String vid,
            int position,
            String targetName,
            @N String targetLuVid,
            @N String targetStorageVid,
            @N String targetPath,
            @N String targetNetworkVid,
            @N List<ComponentMapping> nicComponentMappingList,
            @N String[] diskVidList,
            @N String[] nicVidList,
            boolean appAwareEnabled,
            @N String targetFolderVid,
            @N String targetVid
    ) {
        return constructSourceObjectForVm(
                sourceParent, sourceContainer, vid, position, targetName, targetLuVid, targetStorageVid, targetPath,
                targetNetworkVid,
                nicComponentMappingList, diskVidList, nicVidList, appAwareEnabled, targetFolderVid, targetVid, null
        );
    }

    /**
     * Builds a VM source object whose desired and current target fields start equal. Mappings go
     * in this order: NIC mappings copied from existing ones, then the listed NICs, then valid
     * disks with their skip-supporting volumes.
     */
    protected SourceObject constructSourceObjectForVm(
            Identifiable sourceParent,
            @N SourceContainer sourceContainer,
            String vid,
            int position,
            String targetName,
            @N String targetLuVid,
            @N String targetStorageVid,
            @N String targetPath,
            @N String targetNetworkVid,
            @N List<ComponentMapping> nicComponentMappingList,
            @N String[] diskVidList,
            @N String[] nicVidList,
            boolean appAwareEnabled,
            @N String targetFolderVid,
            @N String targetVid,
            @N String targetPoolVid
    ) {
        SourceObject sourceObject = createNewSourceObject(sourceParent)
                .setParentContainer(sourceContainer)
                .setPosition(position)
                .setSourceVid(vid)
                .setSavepointVid(null)
                .setTargetVid(targetVid)
                .setCustomState(null)
                .setFlags(0L)
                .setAppAwareEnabled(appAwareEnabled)
                .setCredentialVid(null)
                .setTargetLuVid(targetLuVid)
                .setTargetLuCurrentVid(targetLuVid)
                .setTargetName(targetName)
                .setTargetCurrentName(targetName)
                .setTargetStorageVid(targetStorageVid)
                .setTargetStorageCurrentVid(targetStorageVid)
                .setTargetStoragePath(targetPath)
                .setTargetStorageCurrentPath(targetPath)
                .setTargetVmFolderVid(targetFolderVid)
                .setTargetVmFolderCurrentVid(targetFolderVid)
                .setTargetPoolVid(targetPoolVid)
                .setTargetPoolCurrentVid(targetPoolVid)
        ;
        // Replaces any mapping list the new object came with, so only the mappings added below
        // exist.
        sourceObject.setComponentMappings(new ArrayList<>());
        if (nicComponentMappingList != null) {
            for (ComponentMapping nicCm : nicComponentMappingList) {
                sourceObject.addNewNicComponentMappingFromExistingComponent(nicCm.getSourceVid(), nicCm);
            }
        }

        if (nicVidList != null) {
            ComponentMapping.MAPPING_TYPE mappingType = ComponentMapping.MAPPING_TYPE.NORMAL;
            // A skip-network value maps every listed NIC as SKIP with no target network.
            if (NetworkUtils.isSkipNetworkAdapter(targetNetworkVid)) {
                mappingType = ComponentMapping.MAPPING_TYPE.SKIP;
                targetNetworkVid = null;
            }

            for (String nicVid : nicVidList) {
                String nicIdentifier = getNicIdentifier(nicVid);
                sourceObject.addNewComponentMapping(nicVid, mappingType, targetNetworkVid, null, nicIdentifier);
            }
        }

        if (diskVidList != null) {
            List<String> addedVolumeVids = new ArrayList<>();
            for (String diskVid : diskVidList) {
                VmVirtualDisk disk = (VmVirtualDisk) InventoryUtils.getExisting(gr, diskVid);
                // Invalid disks get no mapping at all, and neither do their volumes.
                if (disk.isValid()) {
                    String diskIdentifier = disk.getDiskIdentifier();
                    sourceObject.addNewComponentMapping(
                            diskVid, ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid, targetPath, diskIdentifier
                    );

                    if (disk.getVolumes() != null && !disk.getVolumes().isEmpty()) {
                        for (Volume vol : disk.getVolumes()) {
                            String volumeVid = InventoryTypeService.toVid(vol);

                            // Deduplicates volumes across disks: two disks sharing one volume add
                            // it once, under the first disk.
                            if (addedVolumeVids.contains(volumeVid)) {
                                continue;
                            }

                            // add  windows -> lvm -> lvm volume  when lvm is marked as 'skip'
                            if (!vol.getSkipSupport()) {
                                continue;
                            }

                            String volumeIdentifier = getVolumeIdentifier(volumeVid);
                            sourceObject.addNewComponentMapping(
                                    volumeVid,
                                    ComponentMapping.MAPPING_TYPE.NORMAL,
                                    targetStorageVid,
                                    targetPath,
                                    volumeIdentifier
                            );

                            addedVolumeVids.add(volumeVid);
                        }
                    }
                }
            }
        }

        return sourceObject;
    }

    /**
     * Asks the policy service for the vids matching the parent's policy rule group and resolves
     * them to inventory items. A missing rule group or no matches gives an empty list. The result
     * is always a fresh ArrayList, so callers may change it.
     */
    protected <T> List<T> collectObjectsByPolicyRuleGroup(Identifiable sourceParent) throws Exception {
        CommonConstants.HvType hvType;
        Job.TYPE jobType;
        SiteRecoveryAction.TYPE actionType = null;
        if (sourceParent instanceof HasPolicyRuleGroup) {
            PolicyRuleGroup policyRuleGroup = ((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup();

            if (sourceParent instanceof Job) {
                hvType = ((Job) sourceParent).getHvType();
                jobType = ((Job) sourceParent).getType();

                // Backup copy jobs query with hypervisor type NONE instead of the job's own type.
                if (jobType == Job.TYPE.BACKUP_COPY) {
                    hvType = CommonConstants.HvType.NONE;
                }
            } else if (sourceParent instanceof SiteRecoveryAction) {
                hvType = ((SiteRecoveryAction) sourceParent).getHvType();
                // Site recovery actions query as SITE_RECOVERY jobs and also pass their action
                // type.
                jobType = Job.TYPE.SITE_RECOVERY;
                actionType = ((SiteRecoveryAction) sourceParent).getType();
            } else {
                throw new FeatureNotSupportedException();
            }

            Collection<T> foundObjects = new ArrayList<>();
            if (policyRuleGroup != null) {
                CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest()
                        .setPolicyRuleGroup(policyRuleGroup)
                        .setHvType(hvType)
                        .setJobType(jobType)
                        .setActionType(actionType)
                        .setRunOnIct(true);
                String[] objectVidList = policyService.collectObjectByPolicy(request);
                if (objectVidList.length > 0) {
                    foundObjects = (Collection<T>) InventoryUtils.getCollection(gr, Arrays.asList(objectVidList));
                }
            }
            return new ArrayList<>(foundObjects);
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * True only when the vid's type is a virtual container and its id equals the policy container
     * id.
     */
    protected boolean isPolicyContainer(String vid) {
        TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
        Long id = InventoryTypeService.fromVid(vid).getTwo();
        return sourceLuTypeInfo.getType().equals(ResourceConstants.TYPE.VIRTUAL_CONTAINER)
                && CommonConstants.VIRTUAL_CONTAINER_ID.POLICY.getValue() == id.longValue();
    }

    /**
     * Looks for an existing backup object to reuse as the target of a newly mapped VM and returns
     * its vid with its repository's vid. It returns null when the inputs do not apply, when no
     * candidate fits, or when anything throws; the Throwable catch turns even a null flag or a bad
     * setting value into null.
     */
    protected Pair<String, String> detectTargetVid(
            SourceContainer sourceContainer,
            VirtualMachine sourceVm,
            String targetStorageVid,
            Boolean isMapNewSourceItem,
            Options logPrefixOptions
    ) {
        try {
            // Applies only to a known VM, with mapping enabled, under a policy container.
            if (sourceVm == null || !isMapNewSourceItem || !isPolicyContainer(sourceContainer.getSourceVid())) {
                return null;
            }

            Storage targetStorage = (Storage) InventoryUtils.get(gr, targetStorageVid);
            if (!(targetStorage instanceof BackupRepository)) {
                return null;
            }

            String scopeSetting = settingsService.getValue("system.job.map.new.source.item.scope");
            // An absent setting means DEFAULT_LOCATION; an unknown name makes valueOf throw, which
            // ends in a null result.
            CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE scope = scopeSetting == null
                    ? CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION
                    : CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.valueOf(scopeSetting);

            alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.starting", scope);

            List<BackupRepository> backupRepositories = new ArrayList<>();
            // Searches the target repository alone, every repository assigned to its desired
            // transporter host, or every repository.
            switch (scope) {
                case DEFAULT_LOCATION: {
                    backupRepositories.add((BackupRepository) targetStorage);
                    break;
                }
                case DEFAULT_TRANSPORTER_LOCATIONS: {
                    List<BackupRepository> transporterRepositories = backupRepositoryService.getAssignedRepositories(
                            ((BackupRepository) targetStorage).getTransporterHostDesired()
                    );

                    backupRepositories.addAll(transporterRepositories);
                    break;
                }
                case ALL_LOCATIONS: {
                    backupRepositories.addAll(gr.getAll(BackupRepository.class));
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("Unsupported scope: " + scope);
            }

            List<BackupObject> backupObjects = new ArrayList<>();
            for (BackupRepository backupRepository : backupRepositories) {
                backupObjects.addAll(backupObjectService.getByRepository(backupRepository));
            }

            List<BackupObject> candidates = new ArrayList<>();
            for (BackupObject backupObject : backupObjects) {
                if (!backupObject.isAccessible()) {
                    continue;
                }

                Savepoint lastSavePoint = backupObject.getLastSavepoint();
                // A backup counts only if it is accessible, has a last savepoint, and the VM
                // accepts that savepoint as its own.
                if (lastSavePoint != null && sourceVm.isSourceItemCandidate(lastSavePoint)) {
                    alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.found", backupObject.getId());

                    GetDependentJobsResponse response = jobService.getDependentJobs(
                            GetDependentJobsRequest.create(backupObject, Job.FILTER_TYPE.ALL)
                    );

                    // With no blocking jobs the backup is free to use; with more than one it is
                    // skipped.
                    if (response.getBlockingJobs().isEmpty()) {
                        candidates.add(backupObject);
                    } else if (response.getBlockingJobs().size() == 1) {
                        Job blockingJob = response.getBlockingJobs().getFirst();
                        // A single blocking job is acceptable only if it selects by policy and
                        // will drop this backup's source on its next pass.
                        if (!isSourceParentUsesPolicy(blockingJob)) {
                            alerter.l7info(logPrefixOptions, "services.job.ict.detect.target.candidate.skip1");
                            continue;
                        }

                        String targetCandidateVid = InventoryTypeService.toVid(backupObject);
                        JobObject blockingJobObject = blockingJob.getObjects().stream()
                                .filter(jo -> jo.getTargetVid() != null && jo.getTargetVid().equals(targetCandidateVid))
                                .findFirst().orElse(null);

                        if (blockingJobObject != null) {
                            Collection<Identifiable> policyObjects = collectObjectsByPolicyRuleGroup(blockingJob);
                            // The blocking job will lose the object when its current policy result
                            // no longer contains that object's source vid.
                            boolean willBeRemoved = !policyObjects.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet())
                                    .contains(blockingJobObject.getSourceVid());

                            alerter.l7info(
                                    logPrefixOptions,
                                    "services.job.ict.detect.target.candidate.remove.check",
                                    willBeRemoved
                            );

                            if (willBeRemoved) {
                                candidates.add(backupObject);
                            }
                        }
                    } else {
                        alerter.l7info(logPrefixOptions,"services.job.ict.detect.target.candidate.skip2");
                    }
                }
            }

            if (candidates.isEmpty()) {
                return null;
            }

            // Sorted oldest to newest by last savepoint, so the newest one is chosen: savepoints
            // created on days 1, 3 and 2 pick the day 3 backup.
            candidates.sort(Comparator.comparing(bo -> bo.getLastSavepoint().getCreated()));
            BackupObject bestCandidate = candidates.getLast();
            BackupRepository backupRepository = bestCandidate.getRepository();

            alerter.l7info(
                    logPrefixOptions,
                    "services.job.ict.detect.target.found",
                    bestCandidate.getId(),
                    backupRepository.getId()
            );

            return new ImmutablePair<>(
                    InventoryTypeService.toVid(bestCandidate),
                    InventoryTypeService.toVid(backupRepository)
            );
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Syncs a backup-copy object's children with the child backup objects found by UUID in the
     * same repository. New children are added to the object and to the job; children no longer
     * listed are removed after the flush.
     */
    protected void handleBackupObjectChildItemsMovements(Identifiable sourceParent, SourceObject sourceObject)
            throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        List<BackupObject> childBackupObjects = new ArrayList<>();
        BackupObject backupObject = gr.get(
                BackupObject.class, InventoryTypeService.getIdFromVid(sourceObject.getSourceVid())
        );
        // Does nothing when the source backup object is no longer in inventory.
        if (backupObject == null) {
            return;
        }

        List<String> childUuids = backupObject.getChildBackupObjectUuidList();
        for (String childUuid : childUuids) {
            BackupObject childBackupObject =
                    backupObjectService.getBoByUuidAndRepository(childUuid, backupObject.getRepository());
            childBackupObjects.add(childBackupObject);
        }

        Map<String, ? extends SourceObject> currentChildSourceVidSet = getChildSourceVidToSourceObjectMapping(
                sourceObject
        );

        // Nothing to add or remove when both sides are empty.
        if (childBackupObjects.isEmpty() && currentChildSourceVidSet.isEmpty()) {
            return;
        }

        Set<String> childSourceVidSet = new HashSet<>(currentChildSourceVidSet.keySet());
        // New children start two past the current child count: with 2 children, lastPosition is 3
        // and the first new child gets 4.
        int lastPosition = currentChildSourceVidSet.size() + 1;
        for (BackupObject childSourceItem : childBackupObjects) {
            String childSourceVid = InventoryTypeService.toVid(childSourceItem);
            childSourceVidSet.remove(childSourceVid);

            if (currentChildSourceVidSet.containsKey(childSourceVid)) {
                continue;
            }

            int position = lastPosition + 1;
            SourceObject childSourceObject = constructChildSourceObject(
                    sourceParent,
                    sourceObject,
                    backupObject,
                    childSourceItem,
                    position,
                    logPrefixOptions
            );

            // The child goes into both the parent object and the job's child list; this requires a
            // job object parent and a job.
            if (childSourceObject != null) {
                ((JobObject) sourceObject).addChild(childSourceObject);
                job.getChildObjects().add((ChildJobObject) childSourceObject);
                lastPosition++;
                alerter.l7info(
                        logPrefixOptions,
                        "services.ict.add.ict4",
                        childSourceItem.getName(), childSourceVid, backupObject.getName(), sourceObject.getSourceVid()
                );
            }
        }

        // Flushed before the removals, so additions persist even if a removal fails.
        gr.saveAndFlush(sourceParent);

        if (!childSourceVidSet.isEmpty()) {
            // Children whose vids no longer appear among the child backup objects.
            List<? extends SourceObject> removedSourceObjects = CollectionUtils.collect(
                    currentChildSourceVidSet, childSourceVidSet
            );

            for (SourceObject removedSourceObject : removedSourceObjects) {
                removeSourceObjectFromParent(sourceObject, removedSourceObject);
            }
        }
    }

    /**
     * Backup copy and tape job types keep only backup objects that are not children. Other types
     * get the same collection back unchanged.
     */
    protected Collection<? extends Identifiable> filterSourceItemsByJob(
            Collection<? extends Identifiable> sourceItems,
            Job job
    ) {
        Collection filteredSourceItems;
        switch (job.getType()) {
            case BACKUP_COPY:
            case RECOVERY_BACKUPS_FROM_TAPE:
            case RECOVERY_VMS_FROM_TAPE:
                filteredSourceItems = sourceItems.stream()
                        .filter(bo -> bo instanceof BackupObject && !((BackupObject) bo).isChild())
                        .collect(Collectors.toList());
                break;
            default:
                filteredSourceItems = sourceItems;
        }

        return filteredSourceItems;
    }

    /**
     * True only for a parent whose policy rule group exists and has at least one rule.
     */
    private boolean isSourceParentUsesPolicy(Identifiable sourceParent) {
        return sourceParent instanceof HasPolicyRuleGroup
                && ((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup() != null
                && CollectionUtils.isNotNullAndNotEmpty(((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup().getPolicyRules());
    }

    /**
     * Hook that lets a subclass refuse templates; it always allows them here.
     */
    protected boolean isSkipAddSourceVmTemplateToParent(SourceObject sourceObject, Job job) {
        return false;
    }

    /**
     * Hook for site recovery proxy discovery; it never skips here.
     */
    protected boolean isSkipAddSourceVmDiscoveredByProxyInSiteRecovery(
            Identifiable sourceParent,
            SourceObject sourceObject
    ) throws Exception {
        return false;
    }

    /**
     * Skips adding when the container's first target is a SaaS-type backup repository and SaaS
     * support is off. A container with no targets never skips.
     */
    public boolean isSkipAddSourceVmToParentHasSaasRepository(SourceContainer sourceContainer) {
        if (sourceContainer.getTargetVid() == null || sourceContainer.getTargetVid().isEmpty()) {
            return false;
        }

        String targetVid = sourceContainer.getTargetVid().getFirst();

        Identifiable target = (Identifiable) InventoryUtils.getExisting(gr, targetVid);
        return target instanceof BackupRepository
                && BackupRepository.TYPE.isSaasRepository(((BackupRepository) target).getType())
                && !hasSaasRepositorySupport();
    }

    /**
     * Off in this class, so containers that target a SaaS repository receive no new objects unless
     * a subclass enables support.
     */
    protected boolean hasSaasRepositorySupport() {
        return false;
    }
}
