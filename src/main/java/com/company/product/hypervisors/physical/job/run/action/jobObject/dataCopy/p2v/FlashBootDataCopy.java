/*
 * Runs the data copy phase of a flash boot job: it boots a VM straight from a backup object, or
 * destroys such a VM again, by building a PhysicalToVmwareBootJob plugin request and passing it to
 * the inherited data copy call. The bean is prototype-scoped, and setAction must be called before
 * run, runCleanupAfterMainRun or postRun, since each of them switches on the action field. The
 * main run and the cleanup phase both use runFlashBootExecute. It prepares the plugin job inside a
 * readAndReturn closure, updates the job object runtime status, runs the copy and then reads the
 * last plugin job state. On the boot path the accounted VM is recorded as the job object's target.
 * On the discard path the target is cleared, and the VM may also be dropped from inventory.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for creating BACKUP to VMWARE flash booting VM.
 * it executes data copy phase of flash boot.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractDataCopyPhysical implements SupportsCleanupJoRun {
	/**
	 * Spring registers the component under this name; with prototype scope each lookup yields a
	 * new instance, so action and preparedTargetVmName hold the state of one run only.
	 */
	public static final String BEAN_NAME = "PhysicalToVmwareFlashBootDataCopy";
	@Autowired
	private SavepointService savepointService;
	/**
	 * The qualified resolver is passed to the disk and NIC mapping builders, and it also supplies
	 * the target storage for the VM configuration file.
	 */
	@Autowired
	@Qualifier("PhysicalToVmwareRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;
	@Autowired
	private JobService jobService;
	@Autowired
	private JobObjectService jobObjectService;
	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
	/**
	 * Accounts the recovered VM after a boot and drops a discarded VM from inventory.
	 */
	@Autowired
	protected VmwareDiscoveryService vmwareDiscoveryService;

	/**
	 * Told when a booted VM could not be accounted, just before the job object is returned as
	 * skipped.
	 */
	@Autowired
	private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

	/**
	 * Set as a side effect of preparePluginCall; while it is still null, resolveRecoveredVmName
	 * falls back to the source object name.
	 */
	private String preparedTargetVmName;

	/**
	 * Selects the work of each phase: FLASH_BOOT boots in the main run only, DISCARD destroys in
	 * the main run only, and FLASH_BOOT_WITH_DISCARD boots in the main run and destroys in the
	 * cleanup run.
	 */
	public static enum ACTION {

		FLASH_BOOT,

		DISCARD,

		FLASH_BOOT_WITH_DISCARD
	}

	/**
	 * runFlashBootExecute asserts the job type against this set before any other work, so only
	 * flash boot jobs get through.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(//
			Job.TYPE.FLASH_BOOT);

	/**
	 * Source job objects must be backup objects, because the source vid is later cast to
	 * BackupObject.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(//
			ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Has no default value; every phase switches on it, and a switch on a null enum throws
	 * NullPointerException.
	 */
	private ACTION action;

	public void setAction(ACTION action) {
		this.action = action;
	}

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response;

		// Both boot actions start the VM with discard false; DISCARD goes straight to destroying
		// it with discard true.
		switch(this.action) {
			case FLASH_BOOT:
			case FLASH_BOOT_WITH_DISCARD:
				response = runFlashBootExecute(request, false);
				break;
			case DISCARD:
				response = runFlashBootExecute(request, true);
				break;

			default:
				throw new FeatureNotSupportedException();
		}
		return response;
	}

	/**
	 * Cleanup flash boot after recovery. FLASH_BOOT and DISCARD are skipped,
	 * FLASH_BOOT_WITH_DISCARD discards the booted VM.
	 */
	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
		RunJobObjectActionResponse response;
		switch(this.action) {
			case FLASH_BOOT:
				//flash boot only booting vm, nothing should happen in cleanup phase
				response = RunJobObjectActionResponse.skipped();
				break;
			case DISCARD:
				// discard already ran in the main run
				response = RunJobObjectActionResponse.skipped();
				break;
			case FLASH_BOOT_WITH_DISCARD:
				// For FLASH_BOOT_WITH_DISCARD, the last plugin call is closed both before and
				// after the discard run. A failed close is only logged, so the discard still runs
				// and its response is the one returned.
				try {
					//make sure plugin call is canceled before preparation of new one
					closeLastPluginCall(request.getContext().getSourceObject());
				} catch (Exception e) {
					alerter.error(e);
				}
				response = runFlashBootExecute(request, true);
				try {
					closeLastPluginCall(request.getContext().getSourceObject());
				} catch (Exception e) {
					alerter.error(e);
				}
				break;
			default:
				throw new FeatureNotSupportedException();
		}

		return response;

	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		// Only FLASH_BOOT and DISCARD delegate to the inherited post-run step;
		// FLASH_BOOT_WITH_DISCARD ends up in the default branch and throws
		// FeatureNotSupportedException.
		switch (this.action) {
			case FLASH_BOOT:
			case DISCARD: {
				return super.postRun(request);
			}

			default:
				throw new FeatureNotSupportedException();
		}
	}

	/**
	 * This is the shared path for boot (discard false) and destroy (discard true). Every
	 * Throwable, including failed type assertions and failures while preparing the plugin call, is
	 * logged and returned as a failed response with retry disabled, so callers get a response
	 * instead of an exception.
	 */
	private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard) {
		try {
			final JobRunContext jobRunContext = request.getParentContext();
			final JobObjectRunContext jobObjectRunContext = request.getContext();
			final Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

			// A discard with no target vid goes on only when the runtime status shows a booted VM
			// (RUNNING_VM or DISCARDING); otherwise the step is skipped. A discard whose target
			// vid is set always goes on.
			if (discard && jobObject.getTargetVid() == null) {
				// prevent stopping job object that was not booted
				if (!isBootedVm(jobObject)) {
					return RunJobObjectActionResponse.skipped();
				}
			}
			// This job start time is later converted to the job's timezone and sent to the plugin
			// as both a date and an English-formatted string.
			final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
			// The plugin job service is taken from the holder according to the backup object's
			// hypervisor type.
			final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
			final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

			// preparePluginCall runs inside the readAndReturn closure and reattaches the job
			// object and execution itself; the unchecked generic cast returns the closure result
			// as an ExecuteJobRequest.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject, jobExecution,
							executionStartTime,
							request.getJobObjectRunListener(),
							discard);
				}
			});

			// The status is written before the copy starts: DISCARDING for a destroy, STARTING for
			// a boot.
			jobObjectService.updateJobObjectRuntimeStatus(jobObject,
					(discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING));

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
			.setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
			.setPluginJobService(holder.getJobService(sourceItem.getHvType()))
			.setContext(jobObjectRunContext);

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// A stopped copy is analyzed just like a successful one, so a boot stopped after the
			// VM came up still records its target VM.
			if (response.isOk() || response.isStopped()) {
				// after stop of data copy
				if (discard) {
					analyzeTargetObject(runDataCopyResponse, jobObject);
				} else {
					// A skip reason changes the result only when the copy finished ok. A stopped
					// boot returns its stopped response even if the VM could not be accounted.
					String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped(),
							jobObjectRunContext);
					if (skipReason != null && response.isOk()) {
						this.recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject,
								resolveRecoveredVmName(srcInfo));
						// ok when vm is skipped because of missing access to the parent host in the tenant
						return RunJobObjectActionResponse.skipped(skipReason);
					}
				}
			} else {
				// On failure the job object is marked FAILED, except for a discard of an object
				// that has no target vid, which keeps the DISCARDING status instead.
				if (!discard || jobObject.getTargetVid() != null) {
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
				} else {
					// send DISCARDING instead of FAILED
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
				}
			}
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	//it is a data copy => 100%
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// The data copy is weighted 100, against 2 for the post-run phase and 2 for the cleanup
		// phase.
		return 100;
	}

	/**
	 * Builds the plugin job and its listeners from persisted job data. Boot and destroy use the
	 * same request and differ only in the destroy flag. As a side effect this sets
	 * preparedTargetVmName.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject,
			JobExecution jobExecution, DateTime startTime, JobObjectRunListener jobObjectRunListener,
			boolean discard) throws Exception {
		jobObject = gr.reattach(jobObject);
		jobExecution = gr.reattach(jobExecution);

		Job job = jobObject.getJob();
		PhysicalToVmwareBootJob pluginJob = new PhysicalToVmwareBootJob();
		BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
		// When the savepoint vid yields no pair, a null id is passed to selectSavepoint together
		// with the backup object.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		// The repository that holds the selected savepoint decides which transporter serves as the
		// source transporter.
		BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
		TransporterHost sourceTransporter = backupRepository.getTransporterHost();
		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

		// The target LU must exist and must be DiscoveryItemAware, because its discovery item is
		// cast without a check to build the target host info.
		Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
		Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
		// targetItem may be null when the job object has no target vid yet; in that case the
		// plugin gets a null target VM.
		VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
		VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
		TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

		// Both the disk mapping and the NIC mapping depend on the selected savepoint and on the
		// qualified mapping resolver.
		Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, this.getActivityType(), spSelectionResult, mappingResolver);
		List<DiskMappingInfo> listDisk = this.createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);

		Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

		JobOptions jobOptions = job.getJobOptions();

		// The target name comes from the job type, the naming option, the backup object's name and
		// the name set on the job object.
		String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

		String annotation = Lang.get("physical.services.job.execution.annotation", //
		        BrandingResolver.getApplicationName(), //
		        RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		preparedTargetVmName = targetVmName;
		// The VM is powered on when the options ask for it or when any verification type other
		// than NONE is set; for example, powerVmsOn false with a verification type set still gives
		// true.
		boolean powerVmOn = jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

		// The config file storage and the optional folder morId go into the mapping info together
		// with the disk list and the NIC map.
		String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

		String targetVmFolderMorId = null;
		// The folder is optional; without one, the mapping carries a null folder morId.
		Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
		if (folder != null) {
			targetVmFolderMorId = folder.getMorId();
		}

		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, targetVmFolderMorId, listDisk, vnicMapping);
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// Each prepared call gets a new random UUID, so the boot call and the discard call have
		// different UUIDs.
		String uuid = UUID.randomUUID().toString();

		// == encryption ==
		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
		// An encrypted backup that still needs a password raises an alarm event and makes the
		// preparation throw. runFlashBootExecute turns that into a failed, non-retryable response.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobRunnerException("Feature does not support");
		}

		// An encrypted backup that needs no password still has to pass the transporter
		// compatibility check.
		if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
		}
		// === end of encryption ===

		pluginJob
		.setName(job.getName())
		.setInitialAnnotation(annotation)
		.setUuid(uuid)
		.setJobStartDate(jobStart)
		.setSourceTransporter(sourceTransporterInfo)
		.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
		.setTargetHostInfo(targetHostInfo)
		.setNumberOfCpus(jobObject.getNumberOfCpus())
		.setNumberOfCores(jobObject.getNumberOfCores())
		.setMemorySize(jobObject.getMemorySize())
		.setBackupObjectUuid(sourceItem.getUuid())
		.setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
		.setMappingInfo(mappingInfo)
		.setTargetVmName(targetVmName)
		.setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
		.setPowerVmOn(powerVmOn)
		.setGenerateMac(jobOptions.getGenerateMac())
		.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
		.setDestroy(discard)
		.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
		.setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
		.setBackupEncryptionInfo(backupEncryptionInfo);

		// The custom state stored on the job object is handed to the plugin, and the custom state
		// listener built below is given that same job object.
		pluginJob.setCustomState(jobObject.getCustomState());

		// All listeners and the lock service run under a system account, not under the user who
		// started the job.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

		// Plugin events are reported as job execution events and carry the job, its execution, the
		// job object, the source transporter and the repository vid.
		PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
		        integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, null,
		        InventoryTypeService.toVid(backupRepository), null);

		// Locks the plugin takes are owned by the job and tagged with the FLASH_BOOT lock reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

		// The stop listener comes from the inherited getPluginStopListener, so a stop of the job
		// object reaches the running plugin call.
		return new ExecuteJobRequest().setJob(pluginJob)
				.setJobProgressListener(jpl)
				.setCustomStateListener(csl)
				.setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * read result of plugin call & store relevant data back to target object
	 *
	 * @return skip reason when the recovered VM could not be accounted, otherwise null
	 */
	private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
			SourceObjectInfo srcInfo, boolean wasStopped, JobObjectRunContext context) throws JobRunnerException, JobObjectServiceException {
		// store finished job state with destination server to database
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

		// Only a BackupRecoveryFinishedJobStateInfo is analyzed; a null or different state returns
		// null and leaves the job object as it is.
		if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
			BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
			// With no recovered VM identifier, a stopped run returns null quietly. Otherwise the
			// job object is marked FAILED and the step fails with a message naming the source.
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				if (wasStopped) {
					// don't throw exception when job was forced to stop
					return null;
				} else {
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
					throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
				}
			}

			// The VM identifier is published as action state for VM verification before accounting
			// is tried, so it is available even if accounting fails later.
			context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));

			jobObject = gr.reattach(jobObject);
			VmDiscoverySkipReason accountSkipReason = null;
			try {

				// invoke remote VM discovery & accounting
				final String targetVid = jobObject.getTargetLuVid();
				// The account request is built inside readAndReturn from the recovered VM
				// identifier and the target LU's datacenter, so the target LU must be
				// DatacenterAware.
				AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

					@Override
					public <T> T execute() throws Exception {
						DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
						String morId = finishedJob.getRecoveredVmIdentifier();
						return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
					}
				});

				AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
				VirtualMachine vm = accountResponse.getVm();
				accountSkipReason = accountResponse.getSkipReason();
				// There are three outcomes. An accounted VM becomes the target vid with status
				// RUNNING_VM. A parent-host visibility skip also gets RUNNING_VM but no target
				// vid. Any other result is marked FAILED.
				if (vm != null) {
					vm = gr.reattach(vm);
					jobObject.setTargetVid(InventoryTypeService.toVid(vm));
					gr.save(jobObject);

					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
				} else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
					// ok when vm discovery is skipped because of missing access to the parent host in the tenant
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
				} else {
					jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
				}
			} catch (Throwable t) {
				// Any failure while accounting, including a failed status update, is wrapped in
				// JobRunnerException.
				throw new JobRunnerException(t);
			}
			// When a target vid is set, whether new or left from before, the job object's pending
			// edit changes are applied and saved in a write closure.
			if (jobObject.getTargetVid() != null) {
				try {
					JobObject finalJobObject = jobObject;
					gr.write(() -> {
						JobObject jo = gr.reattach(finalJobObject);
						jo.applyEditChanges();
						gr.save(jo);
					});
				} catch (Exception e) {
					throw new JobRunnerException(e);
				}
			} else {
				// With no target vid, a parent-host visibility skip returns a localized reason
				// naming the VM and its identifier, which the caller reports as a skip. Every
				// other case fails the step.
				if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
					// because of missing access to the parent host in the tenant
					return Lang.get("physical.services.jobrunner.jo.action.flashboot.skipped.host",
							resolveRecoveredVmName(srcInfo),
							finishedJob.getRecoveredVmIdentifier());

				} else {
					throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
				}
			}
		}
		return null;
	}

	/**
	 * Counts a job object as booted only when its runtime status is RUNNING_VM or DISCARDING;
	 * missing runtime info counts as not booted.
	 */
	private boolean isBootedVm(JobObject jobObject) {
		JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
		if (runtimeInfo == null) {
			return false;
		}
		JobObjectRuntimeInfo.STATUS status = runtimeInfo.getStatus();
		return status == JobObjectRuntimeInfo.STATUS.RUNNING_VM
				|| status == JobObjectRuntimeInfo.STATUS.DISCARDING;
	}

	/**
	 * Prefers the name computed for the plugin call and falls back to the source object name when
	 * no call has been prepared on this instance.
	 */
	private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
		return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
	}

	/**
	 * read result of discard plugin call & store relevant data back to target object
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, final JobObject jobObject) throws JobObjectServiceException {
		// store finished job state with destination server to database
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

		// Only a finished recovery state is acted on; otherwise the DISCARDING status set before
		// the copy stays.
		if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
			BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
			if (finishedJob.getRecoveredVmIdentifier() == null) {
				// no VM left - remove it from inventory and set DISCARDED state
				JobObject reattachedJobObject = gr.reattach(jobObject);
				try {
					// The VM is removed from inventory only, never from the host, and only when no
					// other job blocks it. The current job is left out of the dependency check so
					// that it cannot block itself.
					VirtualMachine vm = InventoryUtils.get(gr, reattachedJobObject.getTargetVid());
					if (vm != null) {
						GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL)
								.setExcludeJob(reattachedJobObject.getJob());
						GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
						if (response.getBlockingJobs().isEmpty()) {
							// inventory only
							DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
									.setVirtualMachine(vm)
									.setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
							vmwareDiscoveryService.destroyVirtualMachine(destroyRequest);
						}
					}
				} catch (Throwable t) {
					// log and go on with discarding
					alerter.error(t);
				}

				// The target vid is cleared and DISCARDED is set even when the inventory removal
				// failed or was skipped.
				reattachedJobObject.setTargetVid(null);
				gr.save(reattachedJobObject);
				jobObjectService.updateJobObjectRuntimeStatus(reattachedJobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
			} else {
				// When the plugin still reports a VM identifier, the VM is taken to remain, so the
				// status stays DISCARDING.
				jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
			}
		}
	}

	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		// Before the close, the last plugin job, cast to PhysicalToVmwareBootJob, is updated with
		// the job object's current target VM, so the close names the VM accounted after that job
		// was built. Without a last job or a target VM, the parent closes it unchanged.
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		if (pluginJob != null) {
			sourceObject = gr.reattach(sourceObject);
			if (sourceObject.getTargetVid() != null) {
				VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (vm != null) {
					((PhysicalToVmwareBootJob) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
				}
			}
		}
		super.closeLastPluginCall(sourceObject);
	}

	//we estimate two percent
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		// The post-run step is weighted 2, against 100 for the data copy.
		return 2;
	}

	// we estimate two percent
	@Override
	public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
		// The cleanup phase gets the same weight of 2 whichever action runs in it.
		return 2;
	}
}
