/*
 * Applies inventory changes to NAS backup jobs. For each policy or NAS container of the job, it
 * lists the file shares now under the container. It appends shares that are new, accessible and
 * not excluded as source objects at increasing positions, and raises an alarm for each. Source
 * objects whose vid was not seen under any processed container are passed on as moved out, and the
 * job is then saved and flushed. Recovery jobs get no inventory handling, and site recovery, flash
 * boot, failover, failback and replication from backup are rejected.
 */
package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("NasApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

  @Autowired
  protected IctOperationUtilityService ictOperationUtilityService;

  @Autowired
  private NasFileShareService nasFileShareService;

  @Override
  @Transactional(readOnly = false, rollbackFor = {Throwable.class})
  public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications)
      throws IctServiceException {
    try {
      // A job run as the trigger leaves the job untouched and skips the modification events too.
      if (IctService.REASON.JOB_RUN.equals(reason)) {
        return;
      }

      // Reattaching makes the job managed before its collections are read and before the save at
      // the end of handleInventoryItemsMovements.
      job = gr.reattach(job);
      List<? extends SourceContainer> sourceContainers = job.getContainers();
      List<? extends SourceObject> sourceObjects = job.getObjects();
      List<String> excludedVidList = job.getJobOptions().getExcludedVid();

      switch (job.getType()) {
        case BACKUP:
          handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
          break;
        case RECOVERY_VMS:
        case RECOVERY_VMS_FROM_TAPE:
          break;
        default:
          // Any other job type fails. The exception is wrapped below, and because the method rolls
          // back on any Throwable, changes made so far are undone.
          throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
      }

      // Modification events are handled for backup and recovery jobs alike, after any inventory
      // changes.
      if (modifications != null && !modifications.isEmpty()) {
        handleModificationEvents(modifications);
      }
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  private void handleInventoryItemsMovements(Identifiable sourceParent,
      List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects,
      List<String> excludedVidList) throws Exception {
    // Initially find out the last position in the received job
    int lastPosition = getMaxPosition(sourceContainers, sourceObjects);

    // Don't pass a specific source container so that we know which vm
    // has moved out of the SLU since everything was retrieved from a single
    // fetch
    Map<String, ? extends SourceObject> mappings =
        getSourceVidToSourceObjectMapping(sourceObjects, null);
    // The set starts with the vid of every source object in the job, and each share found under a
    // processed container is removed. Whatever remains had no matching share and is treated as
    // moved out. Example: objects A, B, C with shares A and C found leaves B as moved.
    Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
    // The job is fetched through the utility service as well because sourceParent is typed as
    // Identifiable. It supplies the job type and the alarm subject.
    Job job = ictOperationUtilityService.getJob(sourceParent);
    Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

    for (SourceContainer sourceContainer : sourceContainers) {
      TypeInfo sourceLuTypeInfo =
          InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());

      // skip containers that are neither policy containers nor NAS containers
      if (!isPolicyContainer(sourceContainer.getSourceVid())
          && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.NAS) {
        // Skipped containers remove nothing from sourceVidSet, so objects listed under them stay
        // in the moved-out set.
        continue;
      }

      Identifiable sourceLu =
          (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());

      // A container whose vid no longer resolves is logged as an error and skipped, instead of
      // failing the whole job.
      if (sourceLu == null) {
        alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu",
            new Object[] {sourceContainer.getSourceVid()});
        continue;
      }

      // Excluded vids are dropped first, so an excluded share is never re-added.
      List<NasFileShare> candidateList =
        collectChildFileShares(sourceLu, excludedVidList);
      // Constrain the map to only the items under this source container
      Map<String, ? extends SourceObject> currentLuSourceVidSet =
          getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

      for (NasFileShare fs : candidateList) {
        String sourceVid = InventoryTypeService.toVid(fs);
        // The share is removed from the moved-out set before any skip check. A share that is
        // already listed, inaccessible or skipped still counts as present.
        sourceVidSet.remove(sourceVid);

        // skip over items that are already in the source list
        if (currentLuSourceVidSet.containsKey(sourceVid)) {
          // The map holds only the objects under this container, so a share listed only under
          // another container is still added here.
          continue;
        }

        // Inaccessible shares are reported at info level and not added.
        if (!fs.isAccessible()) {
          alerter.l7info(Options.prefixedBy(new Identifiable[] {sourceParent}),
              "services.job.ict.cannot.add2", new Object[] {fs.getName(), sourceLu.getName()});
          continue;
        }

        if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
          continue;
        }

        // These are new items IN the SLU that qualify to be added
        // as source items in the list
        int position = lastPosition + 1;
        if (sourceParent instanceof Job) {
          switch (job.getType()) {
            case BACKUP:
              // The container's first target vid becomes the target, so a container with an empty
              // target list throws here.
              SourceObject sourceObject = constructSourceObjectForVm(sourceParent, sourceContainer,
                  sourceVid, position, fs.getName(), null, sourceContainer.getTargetVid().get(0),
                  null, null, null, null, null, false, null, null);
              if (sourceObject != null) {
                addSourceObjectToParent(sourceParent, sourceObject);
                lastPosition++;
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", new Object[] {fs.getName(),
                    sourceVid, sourceLu.getName(), sourceContainer.getSourceVid()});

                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT,
                    new SourceItemAutoAddedToJobAlarm(job, fs,
                        eventRenderingService.describe(EventConstants.ACTIVITY.NONE, fs.getHvType(),
                            InventoryTypeService.toVid(fs))));
              }
              break;
            default:
              throw new FeatureNotSupportedException();
          }
        } else {
          // Any parent other than a Job is rejected.
          throw new FeatureNotSupportedException();
        }
      }
    }

    // For every vm that was removed from the list because it moved out of
    // the SLU, handle that too
    List<? extends SourceObject> movedObjects = CollectionUtils.collect(mappings, sourceVidSet);
    handleVmMovedOutOfSlu(job, movedObjects);

    // Saving and flushing writes the added source objects within the surrounding transaction.
    gr.saveAndFlush(sourceParent);
  }

  private List<NasFileShare> collectChildFileShares(Identifiable parent,
      List<String> excludedVidList) throws IctServiceException {
    try {
      List<NasFileShare> fileShareList;
      if (parent instanceof NasGroup) {
        NasGroup group = (NasGroup) parent;
        fileShareList = nasFileShareService.getByNasGroup(group);

        // Filter out all "excluded" vid(s) here
        if (!excludedVidList.isEmpty() && !fileShareList.isEmpty()) {
          // removeIf changes the list the service returned; the empty checks avoid filtering when
          // there is nothing to filter.
          fileShareList.removeIf(fs -> excludedVidList.contains(InventoryTypeService.toVid(fs)));
        }

      } else {
        // Parents that are not a NasGroup yield an immutable empty list, so no shares are added
        // under them.
        fileShareList = Collections.emptyList();
      }
      return fileShareList;
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  @Override
  public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason,
      List<IctModificationItem> modifications) throws IctServiceException {
    // Site recovery actions always fail for NAS.
    throw new FeatureNotSupportedException("Site Recovery for File Share is not implemented");
  }

  @Override
  protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent,
      SourceContainer sourceContainer, String sourceVid, int position, String targetName,
      BackupObject bo) {
    // Recovery yields null instead of throwing like the builders below.
    return null;
  }

  @Override
  protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent,
      SourceContainer sourceContainer, String sourceVid, int position, String targetName,
      BackupObject bo) {
    throw new FeatureNotSupportedException("Flash boot is not supported for File Share");
  }

  @Override
  protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent,
      SourceContainer sourceContainer, String sourceVid, int position, String targetName,
      VirtualMachine vm) {
    throw new FeatureNotSupportedException("Failover is not supported for File Share");
  }

  @Override
  protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent,
      SourceContainer sourceContainer, String sourceVid, int position, String targetName,
      VirtualMachine vm) {
    throw new FeatureNotSupportedException("Failback is not supported for File Share");
  }

  @Override
  protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent,
      SourceContainer sourceContainer, String sourceVid, int position, String targetName,
      BackupObject bo) {
    throw new FeatureNotSupportedException("Replication from backup is not supported for File Share");
  }
}
