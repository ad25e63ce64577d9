/*
 * Runs one real-time replication pass for a single job object, split into a non-sync phase and a
 * sync phase that are called on the same instance. The non-sync call registers the job run with
 * the transporter service, selects and locks transporters, and keeps the selection response and
 * load result in fields. The sync call reuses those fields and releases them in its finally block,
 * and cleanup() can release them at any time. Each call builds a plugin execute request, runs it,
 * always closes it, maps the result to a job object action response and then analyzes the target
 * object. Errors are logged through the alerter and returned as failed responses instead of being
 * thrown.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the transporter fields below belong to
 * one job object's phase pair and are not shared between replications.
 */
@Component(ReplicationAction.BEAN_NAME)
@Scope("prototype")
public class ReplicationAction {

	public static final String BEAN_NAME = "ReplicationAction";

	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	@Autowired
	private DataCopyProcessingService dataCopyProcessingService;
	@Autowired
	private VmwareReplicationService replicationService;
	@Autowired
	private RunAsService runAsService;
	@Autowired
	private VmwareTransporterSelectionService vmwareTransporterSelectionService;
	@Autowired
	private TransporterService transporterService;

	@Autowired
	protected JobOperationUtilityService jobOperationUtilityService;

	/**
	 * Passed as the activity both to transporter selection and to the plugin call preparation.
	 */
	protected EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;

	/**
	 * These two fields carry state from a non-sync run to the sync run that follows it on this
	 * instance; unlockTransporters clears both together.
	 */
	private SelectAndLockTransportersResponse selectAndLockTransportersResponse = null;
	private LoadResult loadResult = null;


	/**
	 * Callers run a non-sync request first and a sync request afterwards. A sync request with no
	 * stored selection throws IllegalStateException internally, which is caught and returned as
	 * failed.
	 */
	public ReplicationResponse run(ReplicationRequest request) {
		return runReplication(request);
	}

	/**
	 * Releases any locks and transporter load still held, for example when no sync run follows.
	 * Once loadResult is null this does nothing.
	 */
	public void cleanup(){
		unlockTransporters();
	}

	private ReplicationResponse runReplication(ReplicationRequest request) {
		try {
			RunJobObjectActionRequest runJobObjectActionRequest = request.getRunJobObjectActionRequest();
			JobObjectRunContext jobObjectRunContext = runJobObjectActionRequest.getContext();
			JobRunContext jobRunContext = runJobObjectActionRequest.getParentContext();
			// The start time of the whole job run, not of this object, serves as the execution
			// start for both the plugin request and the target analysis.
			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

			if (!request.isSyncPhase()) {
				ImmutablePair<SelectAndLockTransportersResponse, LoadResult> selectAndLockTransportersPair = selectAndLockTransporters(runJobObjectActionRequest);
				selectAndLockTransportersResponse = selectAndLockTransportersPair.getOne();
				loadResult = selectAndLockTransportersPair.getTwo();
			}else{
				// A sync run has no selection of its own, so it needs both values stored by an
				// earlier non-sync run.
				if(selectAndLockTransportersResponse == null || loadResult == null){
					throw new IllegalStateException();
				}
			}

			// When selection threw, the response is fail(false), so this
			// returns failed. In a non-sync run, locks taken here are not released on return; only
			// cleanup() or a later sync run releases them.
			if (selectAndLockTransportersResponse.isStopped()) {
				return new ReplicationResponse(RunJobObjectActionResponse.stopped(), null);
			} else if (selectAndLockTransportersResponse.isFailed()) {
				return new ReplicationResponse(RunJobObjectActionResponse.failed(), null);
			}
			// Differential tracking is not queried here; it is fixed to hypervisor mode with FAIL
			// as the fallback action.
			GetDifferentialModeResponse differentialModeResponse = new GetDifferentialModeResponse(
					JobConstants.DIFF_TRACKING_MODE.HYPERVISOR, JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL, false, false);

			RunDataCopyRequest dataCopyRequest = createDataCopyRequest(jobObjectRunContext, executionStartTime,
					getLastFailureReason(jobObjectRunContext), runJobObjectActionRequest.getJobObjectRunListener(), selectAndLockTransportersResponse,
					differentialModeResponse, request.isSyncPhase());

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(dataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// Stopped runs are analyzed like successful ones and still advance the replication
			// savepoint; the stopped flag is passed through to the analysis.
			if( response.isOk() || response.isStopped()){
				replicationService.analyzeRealtimeTargetObject(runDataCopyResponse,executionStartTime,
						jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped(), false);
				replicationService.updateLastBackupReplicationSavepoint(jobObjectRunContext.getSourceObject());
			}

			if (response.isOk()) {
				runJobObjectActionRequest.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
			}
			// Failed runs are analyzed with the last flag set to true and do not advance the
			// savepoint. Skipped and skip-run results get no analysis at all.
			if(response.isFail()){
				replicationService.analyzeRealtimeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped(), true);
			}
			// Passing the selection response lets ReplicationResponse expose the target
			// transporter. The early returns above pass null, so they expose none.
			return new ReplicationResponse(response, selectAndLockTransportersResponse);

		} catch (Throwable t) {
			alerter.error(t);
			return new ReplicationResponse(RunJobObjectActionResponse.failed(), null);
		} finally {
			// transporters locked in the non-sync phase stay locked until the sync phase is done
			if(request.isSyncPhase()){
				unlockTransporters();
			}
		}
	}


	/**
	 * Registers the job run for one source object and asks the VMware selection service for
	 * transporters. The load result comes back paired with the selection response, so the caller
	 * can store both.
	 */
	private ImmutablePair<SelectAndLockTransportersResponse, LoadResult> selectAndLockTransporters(RunJobObjectActionRequest request) {
		LoadResult loadResult = null;
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = request.getParentContext();
			Job job = gr.reattach(jobObjectRunContext.getJob());
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			List<SourceObject> sourceObjects = Arrays.asList(sourceObject);

			// Counts only disks that are not skipped. For example, three mappings where one is a
			// skipped disk and one is not a virtual disk give diskLoad 1.
			int diskLoad = 0;
			for(ComponentMapping cm: sourceObject.getComponentMappings()) {
				if(!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid()))
					diskLoad++;
			}
			RequestDescription requestDescription = new RequestDescription(sourceObject.getName(), sourceObject.getId() );
			List<RequestDescription> requestDescriptions = new ArrayList<RequestDescription>();
			requestDescriptions.add(requestDescription);
			RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
			RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);
			// Only one request description was registered, so the first load result is taken. It
			// is held in the outer local so that the catch block can still return it.
			loadResult = response.getList().get(0);

			// Neither lock flag is set here; the disk count and the registered load result are
			// handed to the selection service.
			SelectAndLockTransportersRequest detectionRequest = new SelectAndLockTransportersRequest()
					.setSrcInfo(jobObjectRunContext.getSrcInfo())
					.setSourceObject(sourceObject)
					.setSourceObjects(sourceObjects)
					.setHvType(CommonConstants.HvType.VMWARE)
					.setLockSourceTransporter(false)
					.setLockTargetTransporter(false)
					.setDiskCount(diskLoad)
					.setTransporterLoadResult(loadResult)
					.setJob(job)
					.setJobType(job.getType())
					.setActivity(activity)
					.setStopListener(new DefaultStopListener() {
						@Override
						public boolean isStopped() {
							// The stop state of the job run is read on each check, so stopping the
							// run during selection is seen by the selection service.
							return jobRunContext.isStopped();
						}
					});

			SelectAndLockTransportersResponse tlResult = vmwareTransporterSelectionService.selectAndLockTransporters(detectionRequest);

			return new ImmutablePair<>(tlResult, loadResult);
		} catch (Throwable e) {
			alerter.error(e);
			// A registered load result is kept, so unlockTransporters can release it later.
			return new ImmutablePair<>(SelectAndLockTransportersResponse.fail(false), loadResult);
		}
	}

	/**
	 * The release order is: unlock through the selection service, then remove the registered load,
	 * then cancel any request still waiting for load. All three use the stored load result.
	 */
	private void unlockTransporters() {
		if(loadResult!=null){
			vmwareTransporterSelectionService.unlockTransporters(
					new UnlockTransportersRequest()
							.setTransporterLoadResult(loadResult)
							.setTransporterLockResponse(selectAndLockTransportersResponse));

			transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
			transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
			// Clearing both fields makes repeated calls no-ops, so the finally block of a sync run
			// and cleanup() can both call this.
			loadResult = null;
			selectAndLockTransportersResponse = null;
		}
	}

	/**
	 * Executes the prepared plugin request, times it and converts the plugin result. The plugin
	 * job is closed in every case.
	 */
	private RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
		// These are read before the try block so that the finally block can close the same plugin
		// job.
		JobService pluginJobService = request.getPluginJobService();
		ExecuteJobRequest pluginRequest = request.getPluginRequest();

		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();

			alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());

			DateTime start = DatetimeUtils.getCurrentDatetime();
			ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
			// durationMs covers only the execute call, not the closing of the plugin job.
			long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
			// The last progress report is read after execute returns and is attached to the
			// response.
			JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();

			RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
			// A reason is appended to the history after every call that returns, including failed
			// ones. getLastFailureReason reads the next attempt's value from this history.
			accountFailureReason(jobObjectRunContext, response);
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			// An exception from execute becomes a non-retryable failure and appends nothing to the
			// reason history.
			return RunDataCopyResponse.failed(false);
		} finally {
			closePluginCall(pluginJobService, pluginRequest, request.getContext().getSourceObject());
		}
	}

	/**
	 * Copies the persisted custom state into a stateful plugin job, applies the target, then
	 * closes the job with the same listeners used to run it. Errors are logged and swallowed, so
	 * closing cannot change the result of the call.
	 */
	private void closePluginCall(JobService pluginJobService, ExecuteJobRequest pluginRequest, SourceObject sourceObject) {
		try {
			com.company.product.api.plugin.features.job.model.Job pluginJob = pluginRequest.getJob();
			if (pluginJob instanceof StatefulJob) {
				// The source object is reattached so that its current persisted custom state is
				// read.
				sourceObject = gr.reattach(sourceObject);
				((StatefulJob) pluginJob).setCustomState(sourceObject.getCustomState());
			}

			replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

			CloseJobRequest closeJobRequest =
					new CloseJobRequest().setJob(pluginJob).
							setCustomStateListener(pluginRequest.getCustomStateListener()).
							setStopListener(pluginRequest.getJobStopListener()).
							setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener()).
							setJobEventListener(pluginRequest.getJobEventListener());

			pluginJobService.close(closeJobRequest);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}


	/**
	 * Converts the plugin result into a data copy response and attaches the duration and last
	 * progress report in every case.
	 */
	private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
		RunDataCopyResponse response;
		if (pluginResponse == null) {
			// A null plugin response is treated as a retryable failure with a localized reason.
			response = RunDataCopyResponse.failed(true).setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
		} else {
			ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
			switch (pluginResponse.getResult()) {
			case OK:
				response = RunDataCopyResponse.succeeded();
				break;
			case FAILED:
				// The reason text is the enum name when a reason other than NONE is set. Otherwise
				// it is the exception description, or an empty string when there is no exception.
				// For example, reason NONE with an exception gives that exception's description.
				response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(reasonInfo.getReason() != null && reasonInfo.getReason() != ExtendedCallResult.REASON.NONE ?
						reasonInfo.getReason().name() : (reasonInfo.getException() == null ? "" : Utils.getDescription(reasonInfo.getException())));
				break;
			case STOPPED:
				response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
				break;
			default:
				// This exception is caught in runDataCopyCall and becomes failed(false).
				throw new FeatureNotSupportedException("plugin response type is not supported");
			}
			// The plugin reason is set only when a plugin response exists. For a null response it
			// stays unset, and accountFailureReason then records NONE.
			response.setPluginReason(reasonInfo.getReason());
		}
		response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
		return response;
	}

	/**
	 * Creates the DataCopyExternalState on first use and appends one reason per plugin call, with
	 * NONE standing in for a missing reason.
	 */
	private void accountFailureReason(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse response) {
		DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
		if (state == null) {
			jobObjectRunContext.addActionState(state = new DataCopyExternalState());
		}

		ExtendedCallResult.REASON lastReason = response.getPluginReason();
		state.getPluginFailureReasonHistory().add(lastReason != null ? response.getPluginReason() : ExtendedCallResult.REASON.NONE);
	}

	/**
	 * Builds the plugin execute request inside a resolver read closure, wiring in the
	 * transporters, disk count, bandwidth limit, listeners and phase flag. The request is returned
	 * together with the plugin job service that will run it.
	 */
	private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final DateTime executionStartTime,
			final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener, final SelectAndLockTransportersResponse detectionResponse,
			final GetDifferentialModeResponse differentialModeResponse, final boolean isSyncPhase) throws Exception {

		// The source object of the context is expected to be a JobObject; any other type fails
		// this cast, and runReplication reports that as failed.
		JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
		HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
		JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

		SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
		// The plugin job service is chosen by the hypervisor type of the source info, from the
		// plugin holder stored on the parent context.
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
		// The first flag is true only when the previous attempt ended with
		// GENERIC_TRANSPORTER_ERROR. The load allocated during selection is passed alongside it.
		int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(), 0);

		final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

		// The plugin sees a stop as soon as the parent job run context reports one.
		JobStopListener stopListener = jobObjectRunContext.getParentContext()::isStopped;

		// Entities are reattached and read inside gr.readAndReturn, so the job, options and source
		// item are loaded within that closure.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				JobObject localJobObject = gr.reattach(jobObject);
				Job job = localJobObject.getJob();
				JobOptions jobOptions = job.getJobOptions();
				Identifiable sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());

				// The replica name is built from the job type, the naming type, the source item's
				// name and the job object's target name.
				String replicaName =
						jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());

				// One account info instance is shared by the progress, custom state and session
				// listeners created below.
				final BasicAccountInfo accountInfo = BasicAccountInfo.create();
				JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), replicaName, accountInfo,
						jobObjectRunListener);
				JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

				// The source item is cast to VirtualMachine. When no bandwidth allocation state
				// exists, the bandwidth limit is passed as null.
				ExecuteJobRequest executeJobRequest = replicationService.prepareReplicationPluginCall(activity, executionStartTime, job, jobExecution, jobOptions,
						localJobObject, (VirtualMachine) sourceItem, replicaName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
						disksToProcess, false, jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(), differentialModeResponse.getDifferentialTrackingMode(),
						differentialModeResponse.getDifferentialTrackingFallbackAction(), false, jobProgressListener, customStateListener,
						stopListener, (bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit()), false, true, false, isSyncPhase);
				JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
				executeJobRequest.setJobSessionListener(jobSessionListener);
				// The unchecked cast hands the request back through the generic closure result.
				return (T) executeJobRequest;
			}
		});
		return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
				.setContext(jobObjectRunContext);
	}

	/**
	 * Maps each of the five data copy result types to the matching action response. Failed keeps
	 * its reason and retry flag, and stopped keeps its retry flag; any other type throws.
	 */
	protected RunJobObjectActionResponse createResponse(RunDataCopyResponse original) {
		RunJobObjectActionResponse response;
		switch (original.getResult()) {
		case OK:
			response = RunJobObjectActionResponse.succeeded();
			break;
		case FAILED:
			response = RunJobObjectActionResponse.failed().setReason(original.getReason()).setCanRetry(original.getRetry());
			break;
		case SKIPPED:
			response = RunJobObjectActionResponse.skipped();
			break;
		case STOPPED:
			response = RunJobObjectActionResponse.stopped().setCanRetry(original.getRetry());
			break;
		case SKIP_RUN:
			response = RunJobObjectActionResponse.skipRun();
			break;
		default:
			throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
		}
		return response;
	}

	/**
	 * Returns the newest entry in the reason history. It returns NONE when no
	 * DataCopyExternalState exists yet, as on the first attempt.
	 */
	protected ExtendedCallResult.REASON getLastFailureReason(JobObjectRunContext jobObjectRunContext) {
		DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
		return (state == null ? ExtendedCallResult.REASON.NONE : state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1));
	}

	/**
	 * Carries the job object action request and whether this call is the sync phase.
	 */
	public static class ReplicationRequest {
		private RunJobObjectActionRequest runJobObjectActionRequest;
		private boolean isSyncPhase;

		public ReplicationRequest(final RunJobObjectActionRequest runJobObjectActionRequest, final boolean isSyncPhase) {
			this.runJobObjectActionRequest = runJobObjectActionRequest;
			this.isSyncPhase = isSyncPhase;
		}

		public RunJobObjectActionRequest getRunJobObjectActionRequest() {
			return runJobObjectActionRequest;
		}

		public ReplicationRequest setRunJobObjectActionRequest(final RunJobObjectActionRequest runJobObjectActionRequest) {
			this.runJobObjectActionRequest = runJobObjectActionRequest;
			return this;
		}

		public boolean isSyncPhase() {
			return isSyncPhase;
		}

		public ReplicationRequest setSyncPhase(final boolean syncPhase) {
			isSyncPhase = syncPhase;
			return this;
		}
	}

	public static class ReplicationResponse {
		private RunJobObjectActionResponse runJobObjectActionResponse;
		private TransporterHost targetTransporter;

		/**
		 * The target transporter is kept only when selection succeeded; otherwise it stays null.
		 */
		public ReplicationResponse(final RunJobObjectActionResponse runJobObjectActionResponse, final SelectAndLockTransportersResponse selectAndLockTransportersResponse) {
			this.runJobObjectActionResponse = runJobObjectActionResponse;
			if (selectAndLockTransportersResponse != null && selectAndLockTransportersResponse.isSuccess()) {
				targetTransporter = selectAndLockTransportersResponse.getTargetTransporter();
			}
		}

		public RunJobObjectActionResponse getRunJobObjectActionResponse() {
			return runJobObjectActionResponse;
		}

		public ReplicationResponse setRunJobObjectActionResponse(final RunJobObjectActionResponse runJobObjectActionResponse) {
			this.runJobObjectActionResponse = runJobObjectActionResponse;
			return this;
		}

		public TransporterHost getTargetTransporter() {
			return targetTransporter;
		}

		public ReplicationResponse setTargetTransporter(final TransporterHost targetTransporter) {
			this.targetTransporter = targetTransporter;
			return this;
		}
	}
}
