/*
 * Runs one job execution on the calling thread. It looks up a run strategy keyed by job type and
 * hypervisor type, asks it for ordered main-run and post-run actions, and weighs them to split the
 * progress range. Each action then runs in turn, with retries, stop checks and progress reports. A
 * JobRunContext stored in the contexts map under the running thread's id, from context creation
 * until start's finally block, is the shared state through which other threads stop the run, post
 * messages to it, or read its statistics and current action. Job, job-object and site recovery
 * strategies are registered per key, and registering a key twice throws. A stop marks the context,
 * tells the current action, wakes a retry wait and cancels waiting transporter load requests.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionPartialStoppingEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionPostingMessageEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.events.JobActionFailedEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunnerService {
	/**
	 * Logging and alarm sink. start sets its log prefix and job info before running and resets
	 * both in its finally block, and stop resets the job info after its callback.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	
	/**
	 * Used to reattach detached entities to the current session, to load schedule properties by id
	 * and to wrap a read in printJobInfo.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private TransporterService transporterService;
	
	@Autowired
	private RunAsService runAsService;
	
	@Autowired
	private JobExecutionService jobExecutionService;
	
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	@Autowired
	protected EventRenderingService eventRenderingService;
	
	/**
	 * Keyed by createKey. register locks the map so that check-and-put is one step; start and
	 * postMessage read it without taking that lock.
	 */
	private final Map<String, JobRunStrategy> jobStrategyMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Passed as the live map into every RunJobActionRequest, so actions resolve job-object
	 * strategies from this registry.
	 */
	private final Map<String, JobObjectRunStrategy> jobObjectStrategyMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by action type; getSiteRecoveryActionItemRunStrategy throws
	 * FeatureNotSupportedException for a type that was never registered.
	 */
	private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionItemRunStrategy> siteRecoveryActionItemStrategyMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by action type; getSiteRecoveryActionRunStrategy throws FeatureNotSupportedException
	 * for a type that was never registered.
	 */
	private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionRunStrategy> siteRecoveryActionStrategyMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by the id of the thread running start. Holding this map's lock also serializes stop,
	 * postMessage and the stop checks inside the action loops, so a stop sequence and an isStopped
	 * check never interleave.
	 */
	private final Map<Long, JobRunContext> contexts = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * For job type A and hypervisor type B the key is "A_B". Registration, start and postMessage
	 * all build keys here, so they must agree on this format.
	 */
	private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType)
	{
		return jobType.toString() + "_" + hvType.toString();
	}
	
	/**
	 * The check and the put share one synchronized block, so two concurrent registrations of the
	 * same key cannot both succeed. The second throws FeatureNotSupportedException instead of
	 * replacing the first.
	 */
	public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobObjectRunStrategy strategy)
	{
		synchronized (jobObjectStrategyMap) {
			String key = createKey(jobType, hvType);
			
			if (jobObjectStrategyMap.containsKey(key)) {
				throw new FeatureNotSupportedException();
			}
		
			jobObjectStrategyMap.put(key, strategy);
		}
	}
	
	/**
	 * Duplicate action types throw rather than overwrite, as with the other register methods.
	 */
	public void register(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionItemRunStrategy strategy)
	{
		synchronized (siteRecoveryActionItemStrategyMap) {
			
			if (siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
				throw new FeatureNotSupportedException();
			}
		
			siteRecoveryActionItemStrategyMap.put(actionType, strategy);
		}
	}
	
	/**
	 * Lookup is done under the map lock; an unknown type throws instead of returning null.
	 */
	public SiteRecoveryActionItemRunStrategy getSiteRecoveryActionItemRunStrategy(SiteRecoveryAction.TYPE actionType)
	{
		synchronized (siteRecoveryActionItemStrategyMap) {
			if (!siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
				throw new FeatureNotSupportedException();
			}
			return siteRecoveryActionItemStrategyMap.get(actionType);
		}
	}
	
	/**
	 * Fills the action-level registry, which is separate from the item-level one filled by
	 * register; a duplicate type throws.
	 */
	public void registerAction(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionRunStrategy strategy)
	{
		synchronized (siteRecoveryActionStrategyMap) {
			
			if (siteRecoveryActionStrategyMap.containsKey(actionType)) {
				throw new FeatureNotSupportedException();
			}
		
			siteRecoveryActionStrategyMap.put(actionType, strategy);
		}
	}
	
	/**
	 * Unknown types throw FeatureNotSupportedException, so callers never receive null from this
	 * method.
	 */
	public SiteRecoveryActionRunStrategy getSiteRecoveryActionRunStrategy(SiteRecoveryAction.TYPE actionType)
	{
		synchronized (siteRecoveryActionStrategyMap) {
			if (!siteRecoveryActionStrategyMap.containsKey(actionType)) {
				throw new FeatureNotSupportedException();
			}
			return siteRecoveryActionStrategyMap.get(actionType);
		}
	}
	
	public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobRunStrategy strategy)
	{
		synchronized (jobStrategyMap) {
			String key = createKey(jobType, hvType);
			
			if (jobStrategyMap.containsKey(key)) {
				throw new FeatureNotSupportedException();
			}
			
			jobStrategyMap.put(key, strategy);
		}
	}
	
	/**
	 * Must run on the thread that stop, postMessage and the getters will later be given, because
	 * the context is keyed by this thread's id. The response carries data collected by the
	 * post-run actions.
	 */
	public StartJobExecutionResponse start(StartJobExecutionRequest request) throws JobRunnerException {
		long threadId = Thread.currentThread().threadId();

		try {
			// re-bind the job execution object to the current session
			JobExecution jobExecution = request.getJobExecution();
			// The job is read from the reattached execution, not from the request's copy.
			jobExecution = gr.reattach(jobExecution);
			
			Job job = jobExecution.getJob();

			alerter.setLogPrefix(Options.prefixedBy(job));
			alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(request.getInitiatedByUserId()));
			
			alerter.l7info("services.jobrunner.job.run.start");

			// A null deadline means no limit. A deadline at or before now aborts before any
			// context exists, and the finally block still resets the alerter.
			if ((request.getDeadline() != null) && (!request.getDeadline().isAfterNow())) {
				throw new JobRunnerException(Lang.get("services.jobrunner.job.run.expired.schedule"));
			}
			
			printJobInfo(job);
			
			// Without a schedule id the context gets a null schedule.
			JobScheduleProperties jobSchedule = (request.getJobScheduleId() == null) ? null : gr.get(JobScheduleProperties.class, request.getJobScheduleId());
			
			// create the context
			JobRunContext jobRunContext;
			// The context is built and published under the lock, so stop and postMessage see
			// either no context or a complete one.
			synchronized (contexts) {
				jobRunContext = new JobRunContext(
						job,
						jobExecution, 
						DatetimeUtils.getCurrentDatetime(), 
						request.getDeadline(),
						request.getScheduled(),
						jobSchedule,
						BasicAccountInfo.createSystem(),
						BasicAccountInfo.create(request.getInitiatedByUserId()),
						alerter);
				// If this thread id already had a context, put replaces it.
				contexts.put(threadId, jobRunContext);
			}
			
			// look up the strategy
			JobRunStrategy jobRunStrategy = jobStrategyMap.get(createKey(job.getType(), job.getHvType()));

			// get the actions and weigh them
			GetJobActionsResponse getJobActionsResponse = jobRunStrategy.getJobActions(jobRunContext);
			List<? extends SupportsMainRun> mainRunActions = getJobActionsResponse.getMainRunActions();
			List<? extends SupportsPostRun> postRunActions = getJobActionsResponse.getPostRunActions();
			// Progress values are logged divided by 100, so 2550 appears as 25.5.
			int progress = 0;
			// A null barrier weighs every action in both lists.
			GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, postRunActions, null, jobRunContext);
			printWorkflow(mainRunActions, postRunActions, weightHolder);
			reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

			// Both values stay 0 if the settings read fails. A failed action is then not retried,
			// because runCount is already 1 when it is compared with 0.
			int maxRetryCount = 0;
			int retryIntervalMinutes = 0;
			try {
				List<String> settingsValues = settingsService.getValues("system.job.run.retry.count", "system.job.run.retry.interval");
				maxRetryCount = Integer.parseInt(settingsValues.get(0));
				retryIntervalMinutes = Integer.parseInt(settingsValues.get(1));
			} catch (SettingServiceException e) {
				alerter.error(e);
			}
			// An interval of 5 minutes gives 300000 ms.
			long retryInMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);
			
			// run main actions
			boolean canContinueJobActionFlow = true;
			// Progress advances to the action's maxProgress whatever the result, so later actions
			// start from the end of this span.
			for (SupportsMainRun jobAction : mainRunActions) {
				// stop before the next action if requested, double checked
				synchronized (contexts) {
					// isStopped may itself trigger a global stop when the schedule end time has
					// passed, so this check covers both explicit stops and schedule limits.
					if (isStopped(jobRunContext)) {
						jobRunContext.getJobRunStatistics().reportJobMainRunStopped();
						break;
					}
				}
				// With progress 3000 and a span of 1500, the action reports within 3000 to 4500.
				int maxProgress = progress + weightHolder.getProgressSpanMainRun(jobAction);
				
				RunJobActionResponse response = invokeJobMainRunAction(jobAction, jobRunContext, jobExecution, progress, maxProgress, maxRetryCount, retryInMs);
				
				progress = maxProgress;
				
				reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

				// check the result
				switch (response.getResult()) {
				case OK:
					break;
				
				case SKIPPED:
					break;
					
				case FAILED:
				case FAILED_CRITICALLY:
					reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
					canContinueJobActionFlow = false;
					break;
					
				case STOPPED:
					jobRunContext.getJobRunStatistics().reportJobActionStop(CommonUtils.resolveClass(jobAction).getSimpleName());
					canContinueJobActionFlow = false;
					break;
					
				default:
					throw new FeatureNotSupportedException("unsupported job action result: " + response.getResult());
				}
				
				// The exact-class comparison excludes subclasses. Progress jumps to the action's
				// value, and weights are recomputed for the actions after it only.
				if (jobAction.getClass() == SetJobProgress.class) {
					progress = ((SetJobProgress) jobAction).getNewProgress();
					weightHolder = setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress) jobAction);
				}
				
				// check if we can continue the job actions
				if (!canContinueJobActionFlow) {
					break;
				}
			}
			
			// run cleanup activities on the post-run actions
			for (SupportsPostRun jobAction : postRunActions) {
				// update the current action progress
				int maxProgress = progress + weightHolder.getProgressSpanPostRun(jobAction);
				
				RunJobActionResponse response = invokeJobPostRunAction(jobAction, jobRunContext, jobExecution, progress, maxProgress);
				
				progress = maxProgress;
				
				reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
				
				// In the post run a plain FAILED only raises an alarm; only FAILED_CRITICALLY is
				// counted as a job failure.
				switch (response.getResult()) {
				case FAILED:
					reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), false);
					break;
					
				case FAILED_CRITICALLY:
					reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
					break;
					
				default:
					break;
				}	
				
				if (jobAction.getClass() == SetJobProgress.class) {
					progress = ((SetJobProgress) jobAction).getNewProgress();
					weightHolder = setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress) jobAction);
				}
			}
			
			// Built before the finally block removes the context.
			return new StartJobExecutionResponse(jobRunContext.getPostRunActions().getDiToUpdate());

		} finally {
			// Once the entry is removed, stop and postMessage for this thread return false and the
			// getters return null.
			synchronized (contexts) {
				contexts.remove(threadId);
			}
			
			alerter.l7info("services.jobrunner.job.run.done");
			alerter.resetLogPrefix();
			alerter.resetJobInfo();
		}
	}

	/**
	 * failJob decides whether the failure is counted in the run statistics. The
	 * JobActionFailedEvent alarm is raised either way.
	 */
	private void reportFailedJobAction(Job job, JobRunContext jobRunContext, Object jobAction, Object reason, boolean failJob){
		String actionName = CommonUtils.resolveClass(jobAction).getSimpleName();
		if(failJob) {
			jobRunContext.getJobRunStatistics().reportJobActionFailure(actionName);			
		}
		alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailedEvent(job, actionName, reason));
	}
	
	/**
	 * Reports the overridden progress at once and recomputes weights with this action as the
	 * barrier. Only actions after it get spans, spread from the new progress value.
	 */
	private GetTotalWorkflowWeightResponse setJobProgress(JobExecution jobExecution, JobRunContext jobRunContext, 
			 List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, SetJobProgress jobAction)
	{
		int progress = jobAction.getNewProgress();
		reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
		// we have to re-calculate the weights
		GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, postRunActions, jobAction, jobRunContext);
		
		alerter.l7info("services.jobrunner.job.run.progress.override", ((float) progress / 100.0f));
		return weightHolder;
	}
	
	/**
	 * Reattaches inside gr.read so the options and site recovery actions can be read from a
	 * session. Any failure is only logged and does not stop start.
	 */
	private void printJobInfo(final Job job)
	{
		try {
			gr.read(() -> {
				Job localJob = gr.reattach(job);
				
				alerter.l7info("services.jobrunner.job.run.options.dump", localJob.getJobOptions().toString());
						
				if (localJob.isSiteRecovery()) {
					alerter.l7info("services.jobrunner.job.run.site.recovery.actions.dump", RenderingUtils.prettyList(localJob.getActions()));
				}
			});
		} catch (Exception e) {
			alerter.error(e);
		}
	}
	
	/**
	 * Walks the main list and then the post list. Until the barrier is met, actions are skipped,
	 * the barrier included. A barrier in the post list therefore skips every main action. Weights
	 * are summed into the total: main A=2, B=3 and post P=1 with no barrier give 6.
	 */
	private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, @N JobAction barrierAction, JobRunContext jobRunContext)
	{
		int totalWeight = 0;
		Map<SupportsMainRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
		Map<SupportsPostRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());
		
		// Null means no barrier, so weighing starts at the first action.
		boolean barrierActionFound = (barrierAction == null);
		
		// weight the main run actions
		for (SupportsMainRun action : mainRunActions) {
			// Only actions already weighed are in the map, so an action listed twice after the
			// barrier throws.
			if (mainRunActionWeight.containsKey(action)) {
				throw new FeatureNotSupportedException("the action can only be present once in the workflow");
			}
			
			if (!barrierActionFound) {
				// Identity, not equals, marks the barrier.
				if (barrierAction == action) {
					barrierActionFound = true;
				}
				continue;
			}
			
			int weight = action.getRunWeight(jobRunContext);
			mainRunActionWeight.put(action, weight);
			totalWeight += weight;
		}

		//  weight the post run actions
		for (SupportsPostRun action : postRunActions) {
			if (postRunActionWeight.containsKey(action)) {
				throw new FeatureNotSupportedException("the action can only be present once in the workflow");
			}

			if (!barrierActionFound) {
				if (barrierAction == action) {
					barrierActionFound = true;
				}
				continue;
			}
			
			int weight = action.getPostRunWeight(jobRunContext);
			postRunActionWeight.put(action, weight);
			totalWeight += weight;
		}

		return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, postRunActionWeight);
	}
	
	/**
	 * Sends a snapshot of the run statistics with the given progress. A failing report is only
	 * logged and does not end the run.
	 */
	private void reportExecutionProgress(JobExecution job, JobRunStatistics jobRunStatistics, int progress)
	{	
		try {

			Map<JobExecutionStep.STATE, Integer> states= jobRunStatistics.getStepStates();
			Set<Long> usedSourceTransporters = jobRunStatistics.getUsedSourceTransporters();
			Set<Long> usedTargetTransporters = jobRunStatistics.getUsedTargetTransporters();

			ReportExecutionProgressRequest requestExecution = new ReportExecutionProgressRequest()
					.setJobExecution(job)
					.setPlannedJobObjects(jobRunStatistics.getPlannedJobObjectCount())
					.setDataTransferred(jobRunStatistics.getTotalDataCopied())
					.setDataTransferredUncompressed(jobRunStatistics.getTotalDataCopiedUncompressed())
					.setStates(states)
					.setUsedSourceTransporters(usedSourceTransporters)
					.setUsedTargetTransporters(usedTargetTransporters)
					.setProgress(progress);

			jobExecutionService.reportExecutionProgress(requestExecution);
		} catch (Exception e) {
			alerter.error(e);
		}
	}
		
	/**
	 * Returns false when no run is registered for that thread. The whole sequence runs under the
	 * contexts lock and as the context's account. vids may be null and is used only for SPECIFIC
	 * stops.
	 */
	public boolean stop(Thread thread, JobRunTask.STOP_TYPE type, @N String[] vids, JobRunTask.STOP_REASON reason, I18nKey reasonDescription)
	{
		boolean result = false;
		synchronized (contexts) {
			long threadId = thread.threadId();
			JobRunContext context = contexts.get(threadId);
			
			if (context != null) {
				Job job = context.getJob();
				BasicAccountInfo initiatedByInfo = context.getInitiatedByInfo();
				Long initiatedByUserId = initiatedByInfo != null ? initiatedByInfo.getUserId() : null;
				
				BasicAccountInfo currentAccountInfo = null;
				try {
					// If the current account cannot be resolved, the stopped-by info is set to
					// null.
					currentAccountInfo = BasicAccountInfo.createCurrent();
				} catch (Exception e) {
					alerter.error(e);
				}
				
				context.setStoppedByInfo(currentAccountInfo);
				
				runAsService.runAsNoException(() -> {
					try {
						alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(initiatedByUserId));
						// A repeated stop only logs receipt and raises no new event, but the stop
						// sequence still runs again.
						if(context.isStopped()) {
							alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.run.stop.received1", type, StringUtils.join(vids, ","));
						}else {
							alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.run.stop.received2", type, reason, StringUtils.join(vids, ","));
							createEventOnStopSignal(type, context, reason, reasonDescription);
						}
						runStopSequence(context, type, vids, reason);
					} finally {
						alerter.resetJobInfo();
					}
				}, context.getAccountInfo());
				result = true;
			} else {
				alerter.l7info("services.jobrunner.job.run.stop.received3", threadId);
			}
		}
		return result;
	}

	/**
	 * The switch expression has no default, so it must list every STOP_TYPE constant to compile;
	 * each of ALL and SPECIFIC maps to its own stopping event.
	 */
	private void createEventOnStopSignal(JobRunTask.STOP_TYPE type, JobRunContext context, JobRunTask.STOP_REASON reason, I18nKey reasonDescription)
	{
		Job job = context.getJob();
		JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
		AbstractJobEvent jobEvent = switch (type){
			case ALL -> new JobExecutionStoppingEvent(job, reasonDescription, descriptor);
			case SPECIFIC -> new JobExecutionPartialStoppingEvent(job, reasonDescription, descriptor);
		};

		alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, jobEvent);
	}

	/**
	 * Delivers the message first to the job's strategy and then to the action running at the time,
	 * if any. Returns false when the thread has no run.
	 */
	public boolean postMessage(Thread thread, CommonConstants.JOB_MESSAGE message)
	{
		boolean result = false;
		synchronized (contexts) {
			long threadId = thread.threadId();
			JobRunContext context = contexts.get(threadId);
			if (context != null) {
				runAsService.runAsNoException(() -> {
					Job job = context.getJob();
					alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.run.message.received", message);
					JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
					alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionPostingMessageEvent(job, String.valueOf(message), descriptor));
					JobRunStrategy jobRunStrategy = jobStrategyMap.get(createKey(job.getType(), job.getHvType()));
					jobRunStrategy.postMessage(context, message);
					
					JobAction jobAction = context.getCurrentAction();
					if (jobAction != null) {
						jobAction.post(context, message);
					}
				}, context.getAccountInfo());
				result = true;
			} else {
				alerter.l7info("services.jobrunner.job.run.message.received2", threadId, String.valueOf(message));
			}
		}
		return result;
	}

	/**
	 * Returns the live statistics object, or null when no run is registered for the thread.
	 */
	public JobRunStatistics getLiveJobRunStatistics(Thread thread)
	{
		synchronized (contexts) {
			long threadId = thread.threadId();
			JobRunContext context = contexts.get(threadId);
			return (context != null)? context.getJobRunStatistics() : null;
		}
	}
	
	/**
	 * Null either when no run exists or when the run is between actions.
	 */
	public String getCurrentActionName(Thread thread)
	{
		synchronized (contexts) {
			long threadId = thread.threadId();
			JobRunContext context = contexts.get(threadId);
			return ((context != null)  && (context.getCurrentAction() != null))? CommonUtils.resolveClass(context.getCurrentAction()).getSimpleName() : null;
		}
	}
	
	/**
	 * The progress listener maps action progress into the range from progress to maxProgress and
	 * reports through reportExecutionProgress. Only FAILED with canRetry is retried, while
	 * runCount is at most maxRetryCount. With maxRetryCount 2 that means up to three runs. A
	 * thrown exception fails at once.
	 */
	private RunJobActionResponse invokeJobMainRunAction(SupportsMainRun action, JobRunContext jobRunContext, JobExecution jobExecution, Integer progress, Integer maxProgress, int maxRetryCount, long retryInMs)
	{
		ProgressListener progressListener = ProgressListener.createHighPrecision(progress, maxProgress, (newProgress) -> reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), newProgress));
		RunJobActionRequest request = new RunJobActionRequest().setContext(jobRunContext).setJobObjectStrategyMap(jobObjectStrategyMap).setJobRunListener(
				new JobRunListener(jobRunContext.getJobExecutionId(), progressListener)
				);
		
	
		DateTime start = DatetimeUtils.getCurrentDatetime();
		String targetName = CommonUtils.resolveClass(action).getSimpleName();
		alerter.l7info("services.jobrunner.job.action.run", targetName, ((float) progress.intValue() / 100.0f),((float) maxProgress.intValue() / 100.0f));
		
		// Set so that stop and postMessage can reach the running action; it is cleared after the
		// attempts end.
		jobRunContext.setCurrentAction((JobAction) action);

		RunJobActionResponse response;
		try {
			int runCount = 0;
			
			while (true)
			{
				// Zero-based, so the first attempt sees 0 and the first retry sees 1.
				jobRunContext.setCurrentRunCount(runCount);
				response = action.run(request);
				runCount += 1;
				
				
				if (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED && response.getCanRetry() == true && runCount <= maxRetryCount) {
					
					// double checked.
					synchronized (contexts) {
						// Checked before waiting so a stop received during the failed attempt ends
						// the retries without another alarm.
						if (isStopped(jobRunContext)) {
							response = RunJobActionResponse.stopped();
							break;
						}
					}
					
					alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailedEvent(jobRunContext.getJob(), targetName, response.getReason(), true, retryInMs));
					
					alerter.l7info("services.jobrunner.job.run.sleep", retryInMs / 1000, runCount, maxRetryCount);

					// sleep a moment but honor stop requests
					try {
						// The wait ends early when runStopSequence calls notifyAll on this lock
						// during a global stop.
						synchronized (jobRunContext.getSleepLock()) {
							jobRunContext.getSleepLock().wait(retryInMs);
						}
					} catch (InterruptedException e) {
						// An interrupt during the wait is treated as a stop.
						response = RunJobActionResponse.stopped();
						break;
					}
					
					// double checked.
					synchronized (contexts) {
						// Checked again after waking, because the wake may have come from a global
						// stop.
						if (isStopped(jobRunContext)) {
							response = RunJobActionResponse.stopped();
							break;
						}
					}
				} else {
					break;
				}
				
			}
		} catch (Throwable t) {
			// exceptions are not retried
			alerter.error(t);
			// The response turns into FAILED, so start handles it like any other failure.
			response = RunJobActionResponse.failed(t);
		}
		jobRunContext.setCurrentAction(null);
		
		DateTime end = DatetimeUtils.getCurrentDatetime();
		// Duration is logged in whole seconds, and the reason part is empty when there is none.
		alerter.l7info("services.jobrunner.job.action.done", targetName, response.getResult(), Seconds.secondsBetween(start, end).getSeconds(), (response.getReason() == null)? "" : Lang.get("common.reason", response.getReason()));
		
		return response;
	}
	
	/**
	 * Runs exactly one postRun attempt with no retry or stop check, and converts an exception into
	 * a failed response.
	 */
	private RunJobActionResponse invokeJobPostRunAction(SupportsPostRun action, JobRunContext jobRunContext, JobExecution jobExecution, int progress, int maxProgress)
	{
		ProgressListener progressListener = ProgressListener.createHighPrecision(progress, maxProgress, (newProgress) -> reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), newProgress));
		RunJobActionRequest request = new RunJobActionRequest().setContext(jobRunContext)
				.setJobObjectStrategyMap(jobObjectStrategyMap).setJobRunListener(
						new JobRunListener(jobExecution.getId(), progressListener)
						);
		
		DateTime start = DatetimeUtils.getCurrentDatetime();
		String targetName = CommonUtils.resolveClass(action).getSimpleName();
		alerter.l7info("services.jobrunner.job.action.cleanup", targetName, ((float) progress / 100.0f), ((float) maxProgress / 100.0f));
		
		jobRunContext.setCurrentAction((JobAction) action);
		
		RunJobActionResponse response;
		try {
			response = action.postRun(request);
		} catch (Throwable t) {
			// exceptions are not retried
			alerter.error(t);
			response = RunJobActionResponse.failed(t);
		}
		jobRunContext.setCurrentAction(null);
		
		DateTime end = DatetimeUtils.getCurrentDatetime();
		alerter.l7info("services.jobrunner.job.action.cleanup.done", targetName, response.getResult(), Seconds.secondsBetween(start, end).getSeconds(), (response.getReason() == null)? "" : Lang.getEnglish("common.reason", response.getReason()));
		
		return response;
	}
	
	// note: context is already locked
	private void runStopSequence(JobRunContext context, JobRunTask.STOP_TYPE type, @N String[] vids, JobRunTask.STOP_REASON reason)
	{	
		// For an ALL stop the vid set stays empty and the id list stays null when passed to the
		// action and the transporter service.
		Set<String> stoppedSourceVids = Collections.emptySet();
		Collection<Long> jobObjectIdList = null;
		boolean runGlobalStop = false;
		
		switch (type) {
		case ALL:
			runGlobalStop = true;
			break;
			
		case SPECIFIC:
			// Vids build up across SPECIFIC stops, so the coverage check below counts every source
			// stopped so far.
			context.addToStoppedSourceVids(vids);
			stoppedSourceVids = context.getStoppedSourceVids();
			
			/*
			 * if the list of job objects that possess at least one source object for which we received a
			 * stop signal is equal to the list of job objects (the whole plan) then we treat it like a global stop request.
			 */
			
			ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
			// Before execution steps exist, a SPECIFIC stop never becomes global and the id list
			// is empty.
			if (executionSteps == null) {
				jobObjectIdList = Collections.emptyList();
				break;
			}
			Map<String, ExecutionStepMetadata> liveSteps = executionSteps.getJobObjectToStep();
			
			Map<String, ExecutionStepMetadata> steps;
			
			// Copied while holding the live map's monitor, so the loop below works on a snapshot.
			synchronized (liveSteps) {
				steps = new HashMap<>(liveSteps);
			}
			
			int stepCount = steps.size();
			StoppedJobObjects stopped = collectStoppedJobObjects(context, steps);
			jobObjectIdList = stopped.jobObjectIds();
			
			// if every step of the plan is covered by a stopped source, run a global stop
			if ((stepCount > 0) && (stopped.coveredStepCount() == stepCount)) {
				runGlobalStop = true;
				jobObjectIdList = null;
			}
			
			break;
			
		default:
			throw new FeatureNotSupportedException("unsupported stop type: " + type);
		}
		
		if (runGlobalStop) {
			// Only a global stop sets the stopped flag. A SPECIFIC stop leaves the main loop
			// running.
			context.setStopped(true, reason);
		}

		JobAction jobAction = context.getCurrentAction(); 
		if (jobAction != null) {
			// The action is told ALL whenever the stop became global, even if it arrived as
			// SPECIFIC.
			jobAction.stop(runGlobalStop ? JobRunTask.STOP_TYPE.ALL : JobRunTask.STOP_TYPE.SPECIFIC, stoppedSourceVids);
		}
		
		// wake up all threads waiting to retry
		if (runGlobalStop) {
			// Wakes the retry wait in invokeJobMainRunAction so a stopped run does not sleep out
			// the interval.
			synchronized (context.getSleepLock()) {
				context.getSleepLock().notifyAll();
			}
		}
		
		transporterService.cancelAllWaitingTransporterLoadRequests(context.getJob(), jobObjectIdList);
	}
	
	/**
	 * Holds the number of covered plan steps together with the job object ids to cancel.
	 */
	private record StoppedJobObjects(int coveredStepCount, Set<Long> jobObjectIds) {}

	/**
	 * A step counts when its source vid was stopped directly, or when the initial vid mapped from
	 * its current source vid was stopped; in that case findAndReplacedStoppedSourceVid is given
	 * both vids. Stopped {s1}, steps j1 with source s1, j2 with source s9 mapped to s1, j3 with
	 * source s5: ids of j1 and j2, count 2 of 3.
	 */
	private StoppedJobObjects collectStoppedJobObjects(JobRunContext context, Map<String, ExecutionStepMetadata> jobObjectToStep) {
		Set<String> stoppedSourceVids = context.getStoppedSourceVids();
		Set<Long> jobObjectIdList = new HashSet<>();
		int coveredStepCount = 0;
		
		for (String soVid : jobObjectToStep.keySet()) {
			if (stoppedSourceVids.contains(jobObjectToStep.get(soVid).getSrcInfo().getVid())) {
				jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));	
				coveredStepCount += 1;
				// The continue keeps a step from being counted twice.
				continue;
			}
			String initialSourceVm = context.getNewSourceVidToInitialSourceVidMapping().get(jobObjectToStep.get(soVid).getSrcInfo().getVid());
			if(StringUtils.isNotEmpty(initialSourceVm) && stoppedSourceVids.contains(initialSourceVm)) {
				jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));
				coveredStepCount += 1;
				context.findAndReplacedStoppedSourceVid(initialSourceVm, jobObjectToStep.get(soVid).getSrcInfo().getVid());
			}
		}
		return new StoppedJobObjects(coveredStepCount, jobObjectIdList);
	}

	/**
	 * Besides reading the flag, this triggers a global stop with reason JOB_SCHEDULE_LIMIT once
	 * the schedule end time is out of limits. Callers hold the contexts lock, as runStopSequence
	 * expects.
	 */
	private boolean isStopped(JobRunContext context)
	{
		// double check the schedule end time
		if (!context.isStopped() && !context.isScheduleEndTimeInLimits()) {
			Job job = context.getJob();
			JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
			alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStoppingEvent(job, Lang.toKey("services.jobrunner.job.run.schedule"), descriptor));
			runStopSequence(context, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
		}
		
		return context.isStopped();
	}

	/**
	 * Builds one line per action, such as "Name, 12.5%" for a span of 1250, from the weights
	 * computed without a barrier.
	 */
	private void printWorkflow(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, GetTotalWorkflowWeightResponse weightHolder)
	{
		String mainRun = "";
		String postRun = "";
		
		for (SupportsMainRun action : mainRunActions) {
			String targetName = CommonUtils.resolveClass(action).getSimpleName();
			mainRun += (targetName) + ", " + ((float) weightHolder.getProgressSpanMainRun(action) / 100.0f) + "%\n"; 
		}
		
		for (SupportsPostRun action : postRunActions) {
			String targetName = CommonUtils.resolveClass(action).getSimpleName();
			postRun += (targetName) + ", " + ((float) weightHolder.getProgressSpanPostRun(action) / 100.0f) + "%\n";
		}
		
		alerter.l7info("services.jobrunner.job.run.workflow.dump", mainRun, postRun);
	}
}
