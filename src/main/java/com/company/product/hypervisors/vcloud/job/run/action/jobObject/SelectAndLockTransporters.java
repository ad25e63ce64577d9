/*
 * Selects the source and target transporters for a job object and locks them, with its own path
 * for vApps. A source object counts as a vApp if its vid is a vApp vid, or if it is a backup
 * object whose source type is VCLOUD_VAPP. Such objects go to the vCloud selection service, and
 * all others are handled by the base class run. On success the transporter ids go into inherited
 * fields, the selection response is stored as action state, and both transporters are reported to
 * the run listener.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects transporters for data movement and locks them.
 *
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

  public static final String BEAN_NAME = "VcloudSelectAndLockTransporters";
  @Autowired
  protected VcloudTransporterSelectionService vcloudTransporterSelectionService;
  /**
   * These five job types are the ones reported through getSupportedJobTypes.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILBACK);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    JobObjectRunContext jobObjectRunContext = request.getContext();
    SourceObject sourceObject = jobObjectRunContext.getSourceObject();
    String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
    if (isVapp(sourceObject)) {
      SelectAndLockTransportersResponse tlResult = vcloudTransporterSelectionService.selectAndLockTransportersForVapp(request, targetStorageVid);
      // The warning is logged for both outcomes. Stopped is tested first, so a response flagged
      // both stopped and failed returns stopped.
      if (tlResult.isFailed() || tlResult.isStopped()) {
        alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
        if (tlResult.isStopped()) {
          return RunJobObjectActionResponse.stopped();
        } else if (tlResult.isFailed()) {
          return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
        }
      }
      // This is reached only when the result is neither failed nor stopped. The ids go into fields
      // inherited from the base class.
      sourceTransporterId = tlResult.getSourceTransporter().getId();
      targetTransporterId = tlResult.getTargetTransporter().getId();
      // The whole selection response is kept on the job object context for later actions to read.
      jobObjectRunContext.addActionState(tlResult);
      request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());

      return RunJobObjectActionResponse.succeeded();
    } else {
      return super.run(request);
    }
  }

  private boolean isVapp(SourceObject sourceObject) {
    if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
      return true;
    }
    // A backup object is looked up in inventory so that its recorded source type decides whether
    // it is treated as a vApp.
    if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
      BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
      return bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
    }
    return false;
  }

  @Override
  protected Set<Job.TYPE> getSupportedJobTypes() {
    return SUPPORTED_JOB_TYPE;
  }

  @Override
  protected AbstractTransporterSelectionService getService() {
    return vcloudTransporterSelectionService;
  }

  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
    // The run weight is fixed at 3 whatever the context holds.
    return 3;
  }
}
