/*
 * Supplies the ordered action lists that the job runner executes for VMware backup jobs. At
 * startup the strategy registers itself for the backup job type and the VMware hypervisor type.
 * Each getJobActions call creates the actions by bean name under the backup activity and returns a
 * main-run list and a post-run list. Actions with work in both phases, such as the job lock,
 * transporter load, storage info and the snapshot and datastore steps, are created once and put in
 * both lists, so the same instance handles both phases.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

   @PostConstruct
   private void init() {
      // The strategy registers the bean looked up under its own name, so the runner holds the
      // container-managed instance rather than this.
      jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
   }


   @Override
   public GetJobActionsResponse getJobActions(JobRunContext context) {
      final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
      var lockJob = create(type, "LockJob");
      // action for avoiding overload of transporters
      var manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
      // action to update persistent storage information
      var refreshStorageInfo = create(type, "RefreshStorageInfo");
      var declareJobState = create(type, "DeclareJobState");
      var enforceSourceFTVmCheck = create(type, "VmwareEnforceSourceFaultToleranceVmsCheck");
      var runLocalExecutable = create(type, "RunLocalExecutable");
      JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
      // This action is configured with the diff-tracking and savepoint-retention change types and
      // appears only in the post-run list.
      applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

      // These three run in this order in the main list and in reverse order at the start of the
      // post list: the datastore attach is undone first, then the storage snapshot, then the VM
      // snapshot.
      var manageVmSnapshot = create(type, "VmwareStorageSnapshotCreateVmSnapshot");
      var createStorageSnapshot = create(type, "StorageSnapshotCreateStorageSnapshot");
      var attachDataStore = create(type, "VmwareStorageSnapshotAttachDatastore");

      // Every cast is checked when the lists are built, so an action bean that lacks
      // SupportsMainRun or SupportsPostRun fails with ClassCastException before anything runs. In
      // the main list the lock comes first and RunExecutionSteps comes last, after every check and
      // snapshot step. In the post list lockJob follows the report and RunIctAfterJobRun, and only
      // the two slot actions come after it.
      return new GetJobActionsResponse(
            CollectionUtils.arl(
                  (SupportsMainRun) lockJob,
                  (SupportsMainRun) enforceSourceFTVmCheck,
                  (SupportsMainRun) create(type, "CreateExecutionSteps"),
                  (SupportsMainRun) declareJobState,
                  (SupportsMainRun) runLocalExecutable,
                  (SupportsMainRun) manageJobTransporterLoad,
                  (SupportsMainRun) refreshStorageInfo,
                  (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                  (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                  (SupportsMainRun) create(type, "VmwareDetectTransporterAvailability"),
                  (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                  (SupportsMainRun) create(type, "StorageSnapshotInitCondition"),
                  (SupportsMainRun) create(type, "VmwareStorageSnapshotBackupEnforcePreconditionsAction"),
                  (SupportsMainRun) manageVmSnapshot,
                  (SupportsMainRun) createStorageSnapshot,
                  (SupportsMainRun) create(type, "StorageSnapshotRemoveVmSnapshot"),
                  (SupportsMainRun) attachDataStore,
                  (SupportsMainRun) create(type, "RunExecutionSteps")
                  ),
            CollectionUtils.arl(
                  (SupportsPostRun) attachDataStore,
                  (SupportsPostRun) createStorageSnapshot,
                  (SupportsPostRun) manageVmSnapshot,
                  (SupportsPostRun) applyJobEditChanges,
                  (SupportsPostRun) manageJobTransporterLoad,
                  (SupportsPostRun) runLocalExecutable,
                  (SupportsPostRun) refreshStorageInfo,
                  (SupportsPostRun) declareJobState,
                  (SupportsPostRun) create(type, "SendJobReport"),
                  (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                  (SupportsPostRun) lockJob,
                  (SupportsPostRun) create(type, "ApplySaveSlot"),
                  (SupportsPostRun) create(type, "ApplyMergeJobSlot")));
   }
}
