/*
 * Keeps a backup job's source objects in step with the Office 365 inventory when ICT changes are
 * applied. For backup jobs, run reattaches the job and calls handleInventoryItemsMovements, which
 * gathers the items under each Office 365 or policy container through collectOwnershipCandidates
 * and collectChildSourceItems. Office365IctOwnerPlanner then picks one owning container per item
 * vid, and each owner is either moved from an existing row or appended as a new row after the
 * current highest position. Rows whose vid no container lists any more go to
 * handleVmMovedOutOfSlu, and the job is saved once at the end. Recovery jobs skip this pass, and
 * other job types or actions throw FeatureNotSupportedException.
 */
package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("Office365ApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {
    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    /**
     * Per-type services that collectChildSourceItems uses to list the mailboxes, drives, sites and
     * teams of each type group.
     */
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    @Autowired
    private OneDriveService oneDriveService;

    @Autowired
    private SharePointService sharePointService;

    @Autowired
    private Office365TypeGroupService office365TypeGroupService;

    @Autowired
    private TeamService teamService;

    /**
     * Runs in one writable transaction that rolls back on any Throwable. Every failure, including
     * the unsupported job type below, is rewrapped as IctServiceException by the catch.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications)
	    throws IctServiceException {
	try {
	    // A JOB_RUN trigger changes nothing and returns before the job is even reattached.
	    if (IctService.REASON.JOB_RUN.equals(reason)) {
		return;
	    }

	    // The parameter is reassigned, so all later reads and the final save use the reattached
	    // instance.
	    job = gr.reattach(job);
	    List<? extends SourceContainer> sourceContainers = job.getContainers();
	    List<? extends SourceObject> sourceObjects = job.getObjects();
	    List<String> excludedVidList = job.getJobOptions().getExcludedVid();

	    switch (job.getType()) {
		case BACKUP -> {
		    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
		}
		case RECOVERY_VMS, RECOVERY_VMS_FROM_TAPE -> {
		    // nothing to apply for recovery jobs
		}
		default -> {
		    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
		}
	    }
	    // Modification events are applied after the movement pass, for recovery jobs as well, but
	    // only when the list is non-null and non-empty.
	    if (modifications != null && !modifications.isEmpty()) {
		handleModificationEvents(modifications);
	    }
	} catch (Throwable t) {
	    throw new IctServiceException(t);
	}
    }

    /**
     * Positions grow from the current maximum. If the largest existing position is 7, the first
     * moved or added object gets 8 and the next gets 9. mappings indexes only the rows that
     * existed before this pass. rowsByVid also collects rows added during it.
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
	    List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
	int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
	Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
	Job job = ictOperationUtilityService.getJob(sourceParent);
	Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);
	Map<String, List<Office365IctOwnerPlanner.Candidate>> candidatesByVid = collectOwnershipCandidates(sourceContainers,
		excludedVidList, logPrefixOptions);
	Map<String, List<SourceObject>> rowsByVid = groupSourceObjectsByVid(sourceObjects);
	// Owners arrive sorted by applyOrder, so they are handled in container order and, within a
	// container, in the order its items were listed.
	for (Office365IctOwnerPlanner.Candidate owner : resolveOwners(candidatesByVid, rowsByVid)) {
	    SourceItem sourceItem = owner.getSourceItem();
	    Identifiable sourceLu = owner.getSourceLu();
	    SourceContainer sourceContainer = owner.getContainer();
	    String sourceVid = owner.getSourceVid();

	    // Inaccessible items are only logged; they are neither moved nor added.
	    if (!sourceItem.isAccessible()) {
		alerter.l7info(Options.prefixedBy(sourceParent), "services.job.ict.cannot.add2", sourceItem.getName(), sourceLu.getName());
		continue;
	    }

	    // Because && binds tighter than ||, a mailbox is skipped when it is unlicensed and not
	    // shared, or when its user is a guest. An unlicensed shared mailbox of a non-guest user
	    // passes. The message key depends only on the license: an unlicensed guest gets
	    // cannot.add, a licensed guest gets cannot.add1.
	    if (sourceItem instanceof ExchangeMailbox mb &&
		    (!mb.isHasLicense() && ExchangeMailbox.MAILBOX_TYPE.SHARED != mb.getMailboxType()
		    || mb.getUserType() == ExchangeMailbox.USER_TYPE.GUEST)) {
		alerter.l7info(Options.prefixedBy(sourceParent), !mb.isHasLicense() ? "office365.services.job.ict.cannot.add" :
			"office365.services.job.ict.cannot.add1", mb.getName());
		continue;
	    }

	    if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
		continue;
	    }

	    // An existing row for this vid goes to the base class first. When that call returns true,
	    // the next position is used up and no new row is built.
	    SourceObject existingSourceObject = mappings.get(sourceVid);
	    if (handleExistingSourceObjectMoveToAnotherSourceContainer(
			existingSourceObject, job, sourceItem, sourceLu, sourceContainer, lastPosition + 1)) {
		lastPosition++;
		continue;
	    }

	    // sourceObject stays null when a SharePoint site needs no new row; then nothing is added
	    // and no position is used.
	    SourceObject sourceObject = null;
	    int position = lastPosition + 1;

	    if (sourceParent instanceof Job) {
		switch (job.getType()) {
		    case BACKUP -> {
			if (sourceItem instanceof SharePoint sp) {
			    // A site with no top-level site counts as its own top-level site. The new row is
			    // keyed by the top-level vid and is built only when no row for that vid already
			    // sits under this container and the top-level site is accessible.
			    SharePoint topLevelSite = (sp.getTopLevelSite() == null) ? sp : sp.getTopLevelSite();
			    String topLevelSiteVid = InventoryTypeService.toVid(topLevelSite);
			    if (!isUnderContainer(rowsByVid.get(topLevelSiteVid), sourceContainer)
				    && topLevelSite.isAccessible()) {
				List<SharePoint> subSiteList = sharePointService.getByTopLevelSite(topLevelSite);
				// Appending the top-level site to its subsite list makes it a component mapping of
				// the new row too.
				subSiteList.add(topLevelSite);
				sourceObject = constructSourceObjectForSharePoint(sourceParent, sourceContainer,
					topLevelSiteVid, position, sp.getName(), sourceContainer.getTargetVid().get(0), subSiteList);
			    }
			} else {
			    // Every non-SharePoint item gets a plain row keyed by its own vid, aimed at the
			    // container's first target vid, so the container needs at least one target vid.
			    sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position,
				    sourceItem.getName(), null, sourceContainer.getTargetVid().get(0), null,
				    null, null, null, null, false, null, null);
			}
		    }
		    default ->
			throw new FeatureNotSupportedException();
		}
	    } else {
		// Only a Job parent is handled, and run always passes its job here.
		throw new FeatureNotSupportedException();
	    }

	    if (sourceObject != null) {
		addSourceObjectToParent(sourceParent, sourceObject);
		lastPosition++;
		// Recording the new row lets isUnderContainer see it when a later candidate shares the
		// same top-level site, which avoids a duplicate row.
		rowsByVid.computeIfAbsent(sourceObject.getSourceVid(), vid -> new ArrayList<>()).add(sourceObject);
		alerter.l7info(logPrefixOptions, "services.ict.add.ict4", sourceItem.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid());
		alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, sourceItem,
			eventRenderingService.describe(EventConstants.ACTIVITY.NONE, sourceItem.getHvType(), InventoryTypeService.toVid(sourceItem))));
	    }
	}

	//handle source items that were in the job before but are no longer found under any container (moved out of the SLU)
	Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
	// Leaves the vids that were in the job before this pass and that no container claims now. For
	// example, rows {A,B,C} and candidates {A,C,D} leave {B}.
	sourceVidSet.removeAll(candidatesByVid.keySet());
	handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
	// All moves and additions are flushed together once the loop ends.
	gr.saveAndFlush(sourceParent);
    }

    /**
     * Groups candidates by vid in first-seen order, so an item found under two containers gets two
     * candidates. applyOrder counts across all containers: three items in the first container and
     * two in the second give orders 0 to 4. Containers that are neither policy containers nor
     * Office 365 are skipped. A container whose vid no longer resolves is logged as an error and
     * skipped.
     */
    Map<String, List<Office365IctOwnerPlanner.Candidate>> collectOwnershipCandidates(
	    List<? extends SourceContainer> sourceContainers, List<String> excludedVidList,
	    Options logPrefixOptions) throws IctServiceException {
	Map<String, List<Office365IctOwnerPlanner.Candidate>> candidatesByVid = new LinkedHashMap<>();
	int applyOrder = 0;
	for (SourceContainer sourceContainer : sourceContainers) {
	    TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
	    if (!isPolicyContainer(sourceContainer.getSourceVid()) &&
		    sourceLuTypeInfo.getHvType() != CommonConstants.HvType.OFFICE365) {
		continue;
	    }

	    Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
	    if (sourceLu == null) {
		alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
		continue;
	    }

	    List<SourceItem> candidateList = collectChildSourceItems(sourceLu, excludedVidList);
	    for (SourceItem sourceItem : candidateList) {
		String sourceVid = InventoryTypeService.toVid(sourceItem);
		candidatesByVid.computeIfAbsent(sourceVid, vid -> new ArrayList<>())
			.add(new Office365IctOwnerPlanner.Candidate(
				sourceVid, sourceItem, sourceLu, sourceContainer, applyOrder));
		applyOrder++;
	    }
	}
	return candidatesByVid;
    }

    /**
     * chooseOwner receives all candidates of a vid plus its existing rows, or null when the job
     * has none. A vid that gets no owner is neither moved nor added. It is still a key of
     * candidatesByVid, so it is not treated as moved out either.
     */
    private List<Office365IctOwnerPlanner.Candidate> resolveOwners(
	    Map<String, List<Office365IctOwnerPlanner.Candidate>> candidatesByVid,
	    Map<String, List<SourceObject>> rowsByVid) {
	List<Office365IctOwnerPlanner.Candidate> owners = new ArrayList<>();
	for (Map.Entry<String, List<Office365IctOwnerPlanner.Candidate>> entry : candidatesByVid.entrySet()) {
	    Office365IctOwnerPlanner.Candidate owner = Office365IctOwnerPlanner.chooseOwner(
		    entry.getValue(), rowsByVid.get(entry.getKey()));
	    if (owner != null) {
		owners.add(owner);
	    }
	}
	owners.sort(Comparator.comparingInt(Office365IctOwnerPlanner.Candidate::getApplyOrder));
	return owners;
    }

    /**
     * Several rows can share a vid, so each vid keeps a list rather than a single row.
     */
    private Map<String, List<SourceObject>> groupSourceObjectsByVid(List<? extends SourceObject> sourceObjects) {
	Map<String, List<SourceObject>> rowsByVid = new HashMap<>(sourceObjects.size());
	for (SourceObject sourceObject : sourceObjects) {
	    rowsByVid.computeIfAbsent(sourceObject.getSourceVid(), vid -> new ArrayList<>()).add(sourceObject);
	}
	return rowsByVid;
    }

    /**
     * A null list means the job has no row for the vid, which counts as not under the container.
     */
    private boolean isUnderContainer(@N List<SourceObject> rows, SourceContainer sourceContainer) {
	if (rows == null) {
	    return false;
	}
	for (SourceObject row : rows) {
	    if (row.isSameParent(sourceContainer)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Builds a row keyed by the top-level site vid, with the target name and storage set equal to
     * their current values and every other target field cleared. The mapping list is reset first.
     * Each accessible site whose condition is not NOT_FOUND then becomes a NORMAL component
     * mapping.
     */
    private SourceObject constructSourceObjectForSharePoint(Identifiable sourceParent,
	    @N SourceContainer sourceContainer, String topLevelSiteVid, int position, String targetName,
	    @N String targetStorageVid, @N List<SharePoint> subSiteList) {
	SourceObject sourceObject = createNewSourceObject(sourceParent)
	    .setParentContainer(sourceContainer)
	    .setPosition(position)
	    .setSourceVid(topLevelSiteVid)
	    .setSavepointVid(null)
	    .setTargetVid(null)
	    .setCustomState(null)
	    .setFlags(0L)
	    .setAppAwareEnabled(false)
	    .setCredentialVid(null)
	    .setTargetLuVid(null)
	    .setTargetLuCurrentVid(null)
	    .setTargetName(targetName)
	    .setTargetCurrentName(targetName)
	    .setTargetStorageVid(targetStorageVid)
	    .setTargetStorageCurrentVid(targetStorageVid)
	    .setTargetStoragePath(null)
	    .setTargetStorageCurrentPath(null);
	sourceObject.setComponentMappings(new ArrayList<>());
	if (CollectionUtils.isNotNullAndNotEmpty(subSiteList)) {
	    for (SharePoint subSite : subSiteList) {
		if (subSite.isAccessible() && subSite.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
		    sourceObject.addNewComponentMapping(InventoryTypeService.toVid(subSite), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);
		}
	    }
	}
	return sourceObject;
    }

    /**
     * A discovery item expands to all its type groups. A MAILBOX, ONE_DRIVE or SHARE_POINT_SITE
     * group expands to its child groups, or stands for itself when it has none, and any other
     * group stands for itself. Any other kind of parent yields an empty list.
     */
    private List<SourceItem> collectChildSourceItems(Identifiable parent, List<String> excludedVidList) throws IctServiceException {
	try {
	    List<Office365TypeGroup> typeGroups = new ArrayList<>();
	    List<SourceItem> result = new ArrayList<>();
	    if (parent instanceof Office365DiscoveryItem discoveryItem){
		typeGroups = office365TypeGroupService.getByDiscoveryItem(discoveryItem);
	    } else if (parent instanceof Office365TypeGroup office365TypeGroup) {
		switch (office365TypeGroup.getType()) {
		    case MAILBOX, ONE_DRIVE, SHARE_POINT_SITE -> {
			typeGroups = office365TypeGroupService.getByParentTypeGroup(office365TypeGroup);
			if (typeGroups.isEmpty()) {
			    typeGroups.add(office365TypeGroup);
			}
		    }
		    default -> typeGroups.add(office365TypeGroup);
		}
	    }
	    // Exclusions apply twice: excluded groups are dropped before their items are fetched, and
	    // excluded items are dropped afterwards.
	    if (!excludedVidList.isEmpty()) {
		typeGroups.removeIf(typeGroup-> excludedVidList.contains(InventoryTypeService.toVid(typeGroup)));
	    }
	    for (Office365TypeGroup typeGroup : typeGroups) {
		switch (typeGroup.getType()) {
		    case MAILBOX, USER_MAILBOX, OTHER_MAILBOX, GROUP_MAILBOX -> {
			result.addAll(exchangeMailboxService.getByTypeGroup(typeGroup));
		    }
		    case ONE_DRIVE, USER_DRIVE, GROUP_DRIVE -> {
			result.addAll(oneDriveService.getByTypeGroup(typeGroup));
		    }
		    // Only top-level sites are fetched here; their subsites become component mappings when
		    // the row is built.
		    case SHARE_POINT_SITE, SHARE_POINT_NON_PERSONAL, SHARE_POINT_PERSONAL, SHARE_POINT_GROUP -> {
			result.addAll(sharePointService.getTopLevelByTypeGroup(typeGroup));
		    }
		    case TEAM -> {
			result.addAll(teamService.getByTypeGroup(typeGroup));
		    }
		    default ->
			throw new FeatureNotSupportedException("Unsupported type group: " + typeGroup.getType());
		}
	    }
	    if (!excludedVidList.isEmpty() && !result.isEmpty()) {
				result.removeIf(item -> excludedVidList.contains(InventoryTypeService.toVid(item)));
	    }
	    return result;
	} catch (Throwable t) {
	    throw new IctServiceException(t);
	}
    }

    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
	    throws IctServiceException {
	throw new FeatureNotSupportedException("Site Recovery for Office365 is not implemented");
    }

    /**
     * Unlike the flash boot, failover, failback and replication builders, which throw, the
     * recovery builder returns null.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer,
	    String sourceVid, int position, String targetName, BackupObject bo) {
	return null;
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer,
	    String sourceVid, int position, String targetName, BackupObject backupObject) {
	throw new FeatureNotSupportedException("Flash boot is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer,
	    String sourceVid, int position, String targetName, VirtualMachine vm) {
	throw new FeatureNotSupportedException("Failover is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer,
	    String sourceVid, int position, String targetName, VirtualMachine vm) {
	throw new FeatureNotSupportedException("Failback is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent,
	    SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
	throw new FeatureNotSupportedException("Replication from backup is not supported for Office365");
    }

    @Override
    protected boolean hasSaasRepositorySupport() {
	return true;
    }
}
