/*
 * Runs AWS EC2 jobs on simulated data. execute picks a handler by the job's runtime type, and each
 * handler reports progress through the request's listeners, sleeping between steps and drawing
 * random byte counts. The instance backup locks the target repository, adds a savepoint (and a
 * backup object when none matches) to the repository metadata, writes it back and unlocks before
 * the simulated copy; a finally block releases the lock on the remaining paths. Replication and
 * replica recovery make EC2 SDK calls through clients built by AwsUtils, while backup and tape
 * recovery launch instances through AwsUtils.runEc2Instance. Tape recovery passes the launched
 * instance id between calls of a chain through the job's custom state.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;
import java.nio.charset.StandardCharsets;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Relies on the inherited repositoryService and log; every handler gets its listeners from the
 * ExecuteJobRequest, so no job state is kept in fields between calls.
 */
public class AwsJobEmulatorService extends AbstractJobEmulatorService {
	
	//////////////////
	// CONSTANTS
	//////////////////
	
	// Guards
	public static final boolean BACKUP_JOB_LONG_RUN = false;
	public static final boolean BACKUP_JOB_FAIL_RUN = false;
	public static final boolean BACKUP_COPY_JOB_FAIL_RUN = false;
	/**
	 * Gates both stop checks inside doBackup only; the other handlers poll the stop listener
	 * regardless of this flag.
	 */
	public static final boolean BACKUP_JOB_ALLOW_STOP = true;
	/**
	 * When true, doBackup skips the removal report, so the snapshot announced at the start of the
	 * backup is never reported as removed.
	 */
	public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;
	
	//////////////////
	// CONSTRUCTOR
	//////////////////
	
	public AwsJobEmulatorService (LogService ls, ProductMetadataService pms, LocalizationService locs) {
		super(ls, pms, locs);
	}
	
	@SuppressWarnings("unused")
	@Override
	public ExtendedCallResult execute (ExecuteJobRequest request) {
		// The job is dispatched on its runtime type, and the first instanceof test that matches
		// wins, so the order of these branches decides which handler a job gets when it matches
		// more than one type.
		logEventsWhenNoListener(request);
		if (request.getJob() instanceof BackupCopyJob) {
			return doBackupCopy ((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2BackupJob) {
			return doBackup ((AwsEc2BackupJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2ReplicationJob) {
			return doReplication ((AwsEc2ReplicationJob) request.getJob(), request.getJobProgressListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2BackupRecoveryJob) {
			return doRecoveryBackup ((AwsEc2BackupRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2TapeBackupRecoveryJob) {
			return doTapeRecoveryBackup ((AwsEc2TapeBackupRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof AwsEc2InstanceRecoveryJob) {
			return doRecoveryReplica ((AwsEc2InstanceRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getJobStopListener(), request.getJobEventListener());
		} else {
			// Any other job type throws instead of returning a failed ExtendedCallResult, so the
			// caller has to handle the exception.
			throw new FeatureNotSupportedException();
		}
	}
	
	/**
	 * Order matters here: the metadata is read, the repository is locked and checked, the
	 * savepoint is written to the metadata and the lock is released, and only then does the
	 * simulated copy with its stop checks begin.
	 */
	private ExtendedCallResult doBackup (AwsEc2BackupJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		// Tells the finally block whether it still owns the lock; it is cleared right after the
		// early unlock so the repository is never unlocked twice.
		boolean locked = false;
		try {
			// take repository metadata
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = this.repositoryService.getMetadata (job.getTargetBackupRepository());
			// Without the repository file nothing can be written back, so the job fails before any
			// lock is taken and finally has nothing to release.
			if (result.getTwo() == null) {
				return ExtendedCallResultImpl.failed (false, null);
			}
			
			// lock repository
			locked = this.repositoryService.lock (job.getTargetBackupRepository(), false);
			// The lock is not granted, so the job fails with the first flag true, as the exception
			// path does, and finally skips the unlock.
			if (!locked) {
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
			}
			
			ExtendedCallResult emulatedResult;
			// With error160, emulateError posts the connection notification, breaks and returns
			// null, so the backup goes on after a visible warning; the ids 161 to 165 would end
			// the job here instead.
			emulatedResult = emulateError (NotificationService.ID.error160, job, jobEventListener);
			if (emulatedResult != null) {
				return emulatedResult;
			}
			
			// The repository is already locked at this point, so this early return relies on
			// finally to unlock it.
			if (this.repositoryService.isDetached (job.getTargetBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed (false, null);
			}
			
			// create savepoint being backed-up
			BackupEmulatorMetadata metadata = result.getOne();
			// This is the live map inside metadata; adding a savepoint to a backup object found
			// here changes the metadata that updateRepo writes later.
			Map<String, AbstractPluginBackupObject> boMap  = metadata.getMap();
			DateTime now = DatetimeUtils.getCurrentDatetime();
			String spUuid = UUID.randomUUID().toString();
			// A savepoint is INCREMENTAL only when the storage is not FOREVER_INCREMENTAL and the
			// job is not a full backup; for example, forever-incremental storage always gets FULL,
			// even when isFullBackup is false.
			RepositoryConstants.SAVEPOINT_TYPE savepointType = job.getTargetBackupRepository().getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL;
			// The instance name serves both as the savepoint name and as the name of the snapshot
			// reported as created here and as removed at the end.
			String tempSpName = job.getSourceVm().getInstanceName();
			ReportCreationRequest request = new ReportCreationRequest (Constants.TYPE.INSTANCE, job.getSourceVm().getInstanceId(), Constants.TYPE.SNAPSHOT, tempSpName, RoleHint.source());
			jobVolatileObjectListener.reportCreation (request);
			
			// prepare new AWS savepoint
			AwsPluginSavepoint savepoint = new AwsPluginSavepoint();
			Map<String, Boolean> volumeMapping = job.getVolumeMapping();
			List<PboDisk> disks = new ArrayList<> (5);
			List<PboNic> nics = new ArrayList<> (5);
			// Only the keys of the volume mapping are read; whichever key the map yields first
			// becomes the root disk, and each disk is given a fixed 1024 KB capacity.
			boolean isRoot = true;
			for (String volumeName : volumeMapping.keySet()) {
				PboDisk disk = new PboDisk();
				disk.setIdentifier (volumeName);
				disk.setName (volumeName);
				disk.setCapacityKb (1024L);
				disk.setIsRoot (isRoot);
				if (isRoot) {
					isRoot = false;
				}
				disks.add (disk);
			}
			List<String> securityGroupIds = new ArrayList<> (2);
			securityGroupIds.add ("sg-8141bde5");
			securityGroupIds.add ("sg-8141bde6");
			String instanceType = AwsUtils.getInstanceType (job.getSourceHostInfo(), job.getSourceVm().getInstanceId());
			boolean isSourceInEc2Classic = true;
			// isSourceInEc2Classic is fixed to true, so each VPC and subnet field below is null
			// and only the availability zone is set; the NIC list stays empty.
			savepoint
				.setInstanceType (instanceType)
				.setVpcId (isSourceInEc2Classic ? null : "vpc-8141bde4")
				.setVpcCidrBlock (isSourceInEc2Classic ? null : "172.30.0.0/16")
				.setSubnetId (isSourceInEc2Classic ? null : "subnet-add003c8")
				.setSubnetCidrBlock (isSourceInEc2Classic ? null : "172.30.0.0/24")
				.setAvailabilityZoneId (isSourceInEc2Classic ? "ap-southeast-1a" : null)
				.setSecurityGroupIds (securityGroupIds)
				.setCreated (now)
				.setType (savepointType)
				.setName (tempSpName)
				.setUuid (spUuid)
				.setVirtualDisks (disks)
				.setVirtualNics (nics)
				.setSourceItemMetadata (job.getSourceVmMetadata());
			// increase the consumed size accordingly
			addConsumedSize (savepoint, job.getTargetBackupRepository());
						
			// add savepoint or BO+savepoint
			AwsPluginBackupObject bo;
			// An existing backup object is matched by the job's target identifier and only gets
			// the new savepoint appended. Otherwise a new object is built that carries its own
			// consumed size and is added to the metadata.
			if (job.getTargetBackupObject() != null
				&& boMap.containsKey (job.getTargetBackupObject().getIdentifier())) {
				bo = (AwsPluginBackupObject) boMap.get (job.getTargetBackupObject().getIdentifier());
				List<AwsPluginSavepoint> savepoints = bo.getSavepoints();
				savepoints.add (savepoint);
			} else {
				List<AwsPluginSavepoint> savepoints = new ArrayList<> (5);
				savepoints.add (savepoint);
				bo = new AwsPluginBackupObject();
				bo.setUuid (UUID.randomUUID().toString());
				bo.setLastUpdated (now);
				bo.setSavepoints (savepoints);
				bo.setSourceType (AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
				// increase the consumed size accordingly
				addConsumedSize (bo, job.getTargetBackupRepository());
				metadata.addOrUpdateObject (bo);
			}

			// update metadata
			RepositoryResponse repoResponse = this.repositoryService.updateRepo (job.getTargetBackupRepository(), metadata);
			if (!repoResponse.isSuccess()) {
				return ExtendedCallResultImpl.failed (false, null);
			}
			
			// unlock repository asap
			if (locked) {
				this.repositoryService.unlock (job.getTargetBackupRepository(), false);
				locked = false;
			}
			
			// add some delay to emulate data movement
			Long total = 1*100*1000*1000 + ((long) (1*100*1000 * 1000 * Math.random()));
			Long totalUncompressed = (long) (total * 1.5);
			int waitPeriod = 1000;
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (total, totalUncompressed, 2000, Job.JobState.RUNNING, ""));
			Utils.sleepPeacefully (waitPeriod);
			
			// A stop here returns after the metadata has been written, so the savepoint stays in
			// the repository, and the snapshot removal at the end is not reported on this path.
			if (BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
				jobProgressListener.report (new AwsEc2InstanceBackupFinishedJobStateInfoImpl (Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}
			
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));
			Utils.sleepPeacefully (waitPeriod);
			
			if (BACKUP_JOB_ALLOW_STOP && jobStopListener.isStopped()) {
				jobProgressListener.report (new AwsEc2InstanceBackupFinishedJobStateInfoImpl (Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}
			
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (total, totalUncompressed, 8000, Job.JobState.DATA_COPY, ""));
			Utils.sleepPeacefully (waitPeriod);
			
			// Holds only this run's savepoint, together with the timestamp, consumed size and uuid
			// of the full object, so the finished report names just the new savepoint and not the
			// whole chain.
			AwsPluginBackupObject boWithSingleSp = (AwsPluginBackupObject) new AwsPluginBackupObject()
				.setSavepoints (CollectionUtils.arl (savepoint))
				.setLastUpdated (bo.getLastUpdated())
				.setConsumedSize (bo.getConsumedSize())
				.setUuid (bo.getUuid())
				;
			jobProgressListener.report (new AwsEc2InstanceBackupFinishedJobStateInfoImpl (boWithSingleSp, total, totalUncompressed, new String[] {spUuid}));
			
			// report custom state
			customStateListener.report (new byte[] {10, 11});
			
			// remove instance snapshot track
			if (!EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL) {
				// Uses the same instance id, type and name as the creation request, so the two
				// reports refer to the same snapshot.
				ReportRemovalRequest removalRequest = new ReportRemovalRequest (Constants.TYPE.INSTANCE, job.getSourceVm().getInstanceId(), Constants.TYPE.SNAPSHOT, tempSpName);
				jobVolatileObjectListener.reportRemoval (removalRequest);
			}
			
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			// Any exception, including a ClassCastException from a stored object that is not an
			// AwsPluginBackupObject, ends as error17 and a failed result; no finished job state is
			// reported on this path.
			e.printStackTrace();
			jobEventListener
				.create (NotificationService.ID.error17, e)
				.post ();
			return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
		} finally {
			// Covers every return after a successful lock that happens before the early unlock:
			// the emulated error, the detached repository and a failed metadata write.
			if (locked) {
				this.repositoryService.unlock (job.getTargetBackupRepository(), false);
			}
		}
	}
	
	/**
	 * Replicates the source instance into a new image (AMI) of the target account, as EC2 makes one each run: an
	 * image of the instance, copied into the target region when that is another, tagged with the replica's uuid. The
	 * final report names the image and the replica, so the product can account the image; a stopped run reports no
	 * image.
	 */
	private ExtendedCallResult doReplication (AwsEc2ReplicationJob job, JobProgressListener jobProgressListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		try {
			log.info ("Starting replication.");
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 1000, Job.JobState.RUNNING, ""));
			// A missing source instance fails at once with the first flag false, after a FAILED
			// finished report without an image or replica uuid.
			if (job.getSourceVm() == null || job.getSourceVm().getInstanceId() == null) {
				jobEventListener
					.create (NotificationService.ID.error18, RoleHint.source(), LocalizedStringHint.of ("common.error.empty.value", "sourceVm"))
					.post ();
				jobProgressListener.report (new AwsEc2ReplicationFinishedJobStateInfoImpl (Job.JobState.FAILED, null, null, 0L, "no source instance"));
				return ExtendedCallResultImpl.failed (false, ExtendedCallResult.REASON.NONE);
			}
			// the replica of one source instance keeps its uuid across runs
			String replicaUuid = UUID.nameUUIDFromBytes (job.getSourceVm().getInstanceId().getBytes (java.nio.charset.StandardCharsets.UTF_8)).toString();
			long total = 1*100*1000*1000 + ((long) (1*100*1000 * 1000 * Math.random()));
			long copied = 0;
			// The stop check comes before each sleep, and copied holds what the last finished step
			// reached; for example, with total 150,000,000 a stop at the second check reports
			// 50,000,000.
			for (int step = 1; step <= 3; step++) {
				if (jobStopListener.isStopped()) {
					jobProgressListener.report (new AwsEc2ReplicationFinishedJobStateInfoImpl (Job.JobState.STOPPED, null, replicaUuid, copied, "Stop signal was received."));
					return ExtendedCallResultImpl.stopped();
				}
				Utils.sleepPeacefully (500);
				// For total 150,000,000 the steps give 50,000,000, 100,000,000 and 150,000,000;
				// the multiplication comes before the division so the last step equals total
				// exactly.
				copied = total * step / 3;
				// The third argument rises from 1000 to 3500, 6000 and 8500 over the three steps.
				jobProgressListener.report (new UnfinishedJobStateInfoImpl (copied, (long) (copied * 1.5), 1000 + 2500 * step, Job.JobState.DATA_COPY, ""));
			}
			// Appending the current epoch milliseconds gives each run its own image name for the
			// same target instance name.
			String name = job.getTargetInstanceName() + " " + DatetimeUtils.getCurrentDatetime().getMillis();
			String imageId;
			// try-with-resources closes the source client once the image is requested, before the
			// target client is opened.
			try (software.amazon.awssdk.services.ec2.Ec2Client source = AwsUtils.createAmazonEC2 (job.getSourceHostInfo())) {
				imageId = source.createImage (b -> b.instanceId (job.getSourceVm().getInstanceId()).name (name)).imageId();
			}
			try (software.amazon.awssdk.services.ec2.Ec2Client target = AwsUtils.createAmazonEC2 (job.getTargetHostInfo())) {
				// The image is copied only when the regions differ; the copy is requested through
				// the target client with the source region given, and its id replaces the source
				// image id.
				if (!job.getTargetHostInfo().getRegion().equals (job.getSourceHostInfo().getRegion())) {
					// The lambda needs an effectively final variable, while imageId is reassigned
					// on the next line.
					String made = imageId;
					imageId = target.copyImage (b -> b.sourceImageId (made).sourceRegion (job.getSourceHostInfo().getRegion()).name (name)).imageId();
				}
				String tagged = imageId;
				// The tag ties the image to the replica's uuid on the target side.
				target.createTags (b -> b.resources (tagged).tags (t -> t.key ("ReplicaUuid").value (replicaUuid)));
			}
			// Reaches this report only when every EC2 call returned; once the loop has finished, a
			// stop request does not prevent the image calls.
			jobProgressListener.report (new AwsEc2ReplicationFinishedJobStateInfoImpl (Job.JobState.SUCCEEDED, imageId, replicaUuid, copied, null));
			log.info ("Finished replication into " + imageId);
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			// A failing EC2 call ends here with error17 and the first flag true, without a
			// finished job-state report.
			e.printStackTrace();
			jobEventListener
				.create (NotificationService.ID.error17, e)
				.post ();
			return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
		}
	}
	
	/**
	 * No try block here: an exception from the repository check or from AwsUtils.runEc2Instance
	 * leaves the method and propagates out of execute.
	 */
	private ExtendedCallResult doRecoveryBackup (AwsEc2BackupRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		log.info ("Starting BO recovery: " + job.getSourceBackupObject().getName());

		// check if repository is detached before proceeding
		if (this.repositoryService.isDetached (job.getSourceBackupRepository().getUuid())) {
			// A detached repository fails before any progress is reported.
			return ExtendedCallResultImpl.failed (false, null);
		}
		
		// 0 - 20%
		jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 2000, Job.JobState.RUNNING, ""));
		if (jobStopListener.isStopped()) {
			jobProgressListener.report (new AwsEc2BackupRecoveryFinishedJobStateInfoImpl (null, 0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}
		Utils.sleepPeacefully (3*1000);
		// 20 - 40%
		jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
		
		// These small totals are only reported if a stop arrives at the next check; otherwise they
		// are replaced by the random totals below.
		long total = 1*1000*1000;
		long totalUncompressed = 2 * total;
		if (jobStopListener.isStopped()) {
			jobProgressListener.report (new AwsEc2BackupRecoveryFinishedJobStateInfoImpl (null, total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
			return ExtendedCallResultImpl.stopped();
		}

		// Same range as the backup, 100,000,000 up to just under 200,000,000 bytes, with the
		// uncompressed size at 1.5 times that.
		total = 1*100*1000*1000 + ((long) (1*100*1000 * 1000 * Math.random()));
		totalUncompressed = (long) (total * 1.5);
		
		jobProgressListener.report (new UnfinishedJobStateInfoImpl (total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));
		
		// AWS-specific
		String hvmImageId = "ami-96f1c1c4";
		String paravirtualImageId = "ami-e8f1c1ba";

		String instanceType = job.getTargetInstanceType();
		String subnetId = null;
		// Only the first interface is read; an empty list leaves subnetId null.
		if (!job.getNetworkInterfaces().isEmpty()) {
			NicInfo firstNic = job.getNetworkInterfaces().getFirst();
			subnetId = firstNic.getSubnetId();
		}
		
		// the HVM image is used when the first NIC has a subnet, the paravirtual one otherwise
		String imageId = (subnetId != null) ? hvmImageId : paravirtualImageId;
		// An existing target instance is reused as it is and no new instance is launched;
		// otherwise the instance is started from the chosen image with the job's type, name and
		// interfaces.
		String recoveredInstanceId = job.getTargetVm() == null
				? AwsUtils.runEc2Instance (job.getTargetHostInfo(), imageId, instanceType, job.getTargetInstanceName(), job.getNetworkInterfaces())
				: job.getTargetVm().getInstanceId();
		
		// The recovered instance id goes in the finished report, and the fixed two bytes that
		// follow are reported as the custom state.
		jobProgressListener.report (new AwsEc2BackupRecoveryFinishedJobStateInfoImpl (recoveredInstanceId, total, totalUncompressed, Job.JobState.SUCCEEDED, null));

		// report custom state
		customStateListener.report (new byte[] {10, 11});
		
		log.info ("Finished VM recovery.");
		return ExtendedCallResultImpl.succeeded();
	}
	
	/**
	 * Recovery of an instance from a savepoint on a tape cartridge, one savepoint of the chain a call: the first call
	 * launches the instance (or takes the job's existing one) and reports its id as the custom state; the following
	 * calls of the chain write into the instance of the custom state. A savepoint the cartridge does not hold fails
	 * for good.
	 */
	private ExtendedCallResult doTapeRecoveryBackup (AwsEc2TapeBackupRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		log.info ("Starting BO recovery from tape: " + job.getSourceSavepointIdentifier() + " (last: " + job.isLastRecoveryPoint() + ")");
		jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 2000, Job.JobState.RUNNING, ""));
		try {
			// A job without a source backup object searches with a null object identifier and only
			// the savepoint identifier.
			AbstractPluginSavepoint savepoint = findTapeSavepoint (job.getSourceBackupDataStorage(),
					job.getSourceBackupObject() == null ? null : job.getSourceBackupObject().getIdentifier(), job.getSourceSavepointIdentifier());
			// Fails with the first flag false, as the other validation paths do, after both an
			// error18 event naming the savepoint and a FAILED report.
			if (savepoint == null) {
				jobEventListener
					.create (NotificationService.ID.error18, RoleHint.source(), LocalizedStringHint.of ("services.jobrunner.jo.action.savepoint.not.found", job.getSourceSavepointIdentifier()))
					.post ();
				jobProgressListener.report (new TapeRecoveryFinished (null, 0L, Job.JobState.FAILED, "savepoint not found"));
				return ExtendedCallResultImpl.failed (false, ExtendedCallResult.REASON.NONE);
			}
			if (jobStopListener.isStopped()) {
				jobProgressListener.report (new TapeRecoveryFinished (null, 0L, Job.JobState.STOPPED, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			Utils.sleepPeacefully (1000);
			// The savepoint's own consumed size is used when it is positive; for example, a size
			// of 0 or null falls back to a random 100,000,000 to 200,000,000 bytes.
			long total = savepoint.getConsumedSize() != null && savepoint.getConsumedSize() > 0 ? savepoint.getConsumedSize()
					: 1*100*1000*1000 + ((long) (1*100*1000 * 1000 * Math.random()));
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (total, (long) (total * 1.5), 8000, Job.JobState.DATA_COPY, ""));

			// The custom state is read back as UTF-8, the same encoding used when it is reported
			// further down.
			String earlier = job.getCustomState() == null ? null : new String (job.getCustomState(), StandardCharsets.UTF_8);
			String instanceId;
			// The earlier call's instance takes precedence, then the job's target instance, and a
			// launch happens only when neither exists; a custom state without the EC2 instance
			// prefix "i-" is ignored.
			if (earlier != null && earlier.startsWith ("i-")) {
				instanceId = earlier;
			} else if (job.getTargetVm() != null && job.getTargetVm().getInstanceId() != null) {
				instanceId = job.getTargetVm().getInstanceId();
			} else {
				// the HVM image when the first interface has a subnet, the paravirtual one otherwise (as doRecoveryBackup)
				String imageId = !job.getNetworkInterfaces().isEmpty() && job.getNetworkInterfaces().getFirst().getSubnetId() != null
						? "ami-96f1c1c4" : "ami-e8f1c1ba";
				// Each call that reaches this branch launches a new instance, so a chain relies on
				// the custom state reported below to avoid launching again.
				instanceId = AwsUtils.runEc2Instance (job.getTargetHostInfo(), imageId, job.getTargetInstanceType(), job.getTargetInstanceName(), job.getNetworkInterfaces());
			}
			// Reporting the id on every successful call, not just the first one, keeps the chain
			// pointing at the same instance.
			customStateListener.report (instanceId.getBytes (StandardCharsets.UTF_8));
			jobProgressListener.report (new TapeRecoveryFinished (instanceId, total, Job.JobState.SUCCEEDED, null));
			log.info ("Finished recovery from tape into " + instanceId);
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			// Unlike the other handlers, this path also sends a FAILED finished report that
			// carries the exception message.
			log.error ("Emulator: recovery from tape failed", e);
			jobEventListener
				.create (NotificationService.ID.error17, e, RoleHint.source())
				.post ();
			jobProgressListener.report (new TapeRecoveryFinished (null, 0L, Job.JobState.FAILED, e.getMessage()));
			return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Final report of an instance recovery from tape.
	 */
	static class TapeRecoveryFinished extends AbstractFinishedJobStateInfo implements AwsEc2TapeBackupRecoveryFinishedJobStateInfo {
		/**
		 * Null on failed and stopped reports.
		 */
		private final String instanceId;

		TapeRecoveryFinished (String instanceId, long copied, Job.JobState state, String reason) {
			// The uncompressed size is always 1.5 times the copied bytes; for example, 100,000,000
			// copied gives 150,000,000.
			super (state, copied, (long) (copied * 1.5), reason);
			this.instanceId = instanceId;
		}

		@Override
		public String getRecoveredInstanceId() {
			return instanceId;
		}
	}

	/**
	 * Launches an instance from the replica image. There are two stop checks, both before the last sleep. A stop
	 * requested after the second check still ends in SUCCEEDED, with the launched instance reported.
	 */
	private ExtendedCallResult doRecoveryReplica (AwsEc2InstanceRecoveryJob job, JobProgressListener jobProgressListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		try {
			log.info ("Starting instance recovery");
			// Without a replica the job fails with the first flag false, after a FAILED report
			// that names no instance.
			if (job.getReplicaVm() == null || job.getReplicaVm().getInstanceId() == null) {
				jobEventListener
					.create (NotificationService.ID.error18, RoleHint.source(), LocalizedStringHint.of ("common.error.empty.value", "replicaVm"))
					.post ();
				jobProgressListener.report (new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl (Job.JobState.FAILED, "no replica image", null));
				return ExtendedCallResultImpl.failed (false, ExtendedCallResult.REASON.NONE);
			}
			
			// 0 - 20%
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 2000, Job.JobState.RUNNING, ""));
			if (jobStopListener.isStopped()) {
				jobProgressListener.report (new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl (Job.JobState.STOPPED, "Stop signal was received.", null));
				return ExtendedCallResultImpl.stopped();
			}
			
			Utils.sleepPeacefully (3000);
			
			// 20 - 40%
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
			if (jobStopListener.isStopped()) {
				jobProgressListener.report (new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl (Job.JobState.STOPPED, "Stop signal was received.", null));
				return ExtendedCallResultImpl.stopped();
			}
			
			// Reports the same 4000 state a second time and then sleeps, with no stop check in
			// between.
			jobProgressListener.report (new UnfinishedJobStateInfoImpl (0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
			Utils.sleepPeacefully (3000);
			// the instance launched from the replica image
			String recoveredInstanceId;
			// The client is closed when the try block ends, after the launched id has been read.
			try (software.amazon.awssdk.services.ec2.Ec2Client target = AwsUtils.createAmazonEC2 (job.getTargetHostInfo())) {
				// The replica's instance id is passed as the image id; exactly one instance is
				// requested and the first in the response is taken.
				recoveredInstanceId = target.runInstances (b -> b.imageId (job.getReplicaVm().getInstanceId()).minCount (1).maxCount (1))
						.instances().getFirst().instanceId();
			}
			jobProgressListener.report (new AwsEc2InstanceRecoveryFinishedJobStateInfoImpl (Job.JobState.SUCCEEDED, "", recoveredInstanceId));
			
			log.info ("Finished VM recovery.");
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			// A failed launch ends here with error17 and the first flag true, without a finished
			// job-state report.
			e.printStackTrace();
			jobEventListener
				.create (NotificationService.ID.error17, e)
				.post ();
			return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
		}
	}
	
	/**
	 * Returns null when the job should go on, or a failed result that the caller must return
	 * immediately.
	 */
	private ExtendedCallResult emulateError (@N NotificationService.ID errorId, Job job, PluginEventListener jobEventListener) {
		// Needed because a switch on a null enum throws NullPointerException.
		if (errorId == null) {
			return null;
		}
		
		switch (errorId) {
			// error160 only posts its notification and then falls through to return null, so the
			// job continues.
			case error160:
				jobEventListener
					.create (errorId, LocalizedStringHint.of ("notification.error160.text.connection"))
					.post();
				break;
			// The ids 161 to 165 each post a notification with a localized text and then fail the
			// job with the first flag true.
			case error161:
				jobEventListener
					.create (errorId, LocalizedStringHint.of ("notification.error161.text.connection"))
					.post();
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
			case error162:
				jobEventListener
					.create (errorId, LocalizedStringHint.of ("notification.error162.text.timeout"))
					.post();
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
			case error163:
				jobEventListener
					.create (errorId, LocalizedStringHint.of ("notification.error163.text.timeout"))
					.post();
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
			// error164 and error165 also attach the target role to the event.
			case error164:
				jobEventListener
					.create (errorId, RoleHint.target(), LocalizedStringHint.of ("notification.error164.text.timeout"))
					.post();
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE); 
			case error165:
				jobEventListener
					.create (errorId, RoleHint.target(), LocalizedStringHint.of ("notification.error165.text.timeout"))
					.post();
				return ExtendedCallResultImpl.failed (true, ExtendedCallResult.REASON.NONE);
			// error166 falls through to error167: both post the bare id without hints and let the
			// job continue.
			case error166: 
			case error167:
				jobEventListener
					.create (errorId)
					.post();
				break;
			// Any other id posts nothing and the job continues.
			default:
				break;
		}
		
		return null;
	}
	
}
