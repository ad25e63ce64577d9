/*
 * Holds the shared state of one job run: the job, its execution ID, schedule and deadline, the
 * accounts that started and stopped it, run statistics, post-run actions and retention settings
 * taken from the execution record at construction. Actions pass state to later actions through a
 * map keyed by the state's class, and per-object contexts read the stop flag and the stopped
 * source VID set from here. The stop flag, stop reason and current action are volatile for reads
 * from other threads, while the stopped and initially failed VID sets are synchronized sets
 * guarded by their own monitor. The deadline combines with the stop flag to tell whether work
 * should continue.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Remembers state between actions and stores operation related data of a job run.
 *
 */
public class JobRunContext {

	private final DateTime deadline;
	private final JobScheduleProperties jobSchedule;
	private final boolean scheduled;
	private final BasicAccountInfo accountInfo;
	private final BasicAccountInfo initiatedByInfo; //user account context
	private final Job job;
	private final Long jobExecutionId;
	private final Alerter alerter;
	/**
	 * Keyed by each state object's exact runtime class, so a later object of the same class
	 * replaces the earlier one.
	 */
	private Map<Class, Object> actionStates = new HashMap<>(5);
	/**
	 * This field and the two below are volatile, so another thread sees the newest action and stop
	 * status without locking.
	 */
	private volatile JobAction currentAction; 
	private volatile boolean isStopped;
	private volatile JobRunTask.STOP_REASON stopReason;
	// set of stopped source vids
	private final Set<String> stoppedSourceVids; 
    // holds mapping between replaced source vid and initial source vid
    private Map<String, String> newSourceVidToInitialSourceVidMapping = new HashMap<>();
    // set of initially failed source vids 
    private final Set<String> initiallyFailedSourceVids;
	private JobRunStatistics jobRunStatistics;
	private PostRunActions postRunActions;
	private SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo;
	/**
	 * Private monitor handed out by getSleepLock, so every caller that synchronizes on it shares
	 * one monitor per run.
	 */
	private final Object sleepLock = new Object();
	
	private boolean useLastRunSavepointRetentionSetting;
	private Integer customKeepSavepointCount;
	private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	
	private DateTime jobStarted;
	private int currentRunCount;
	private boolean nextSavepoint; 
	//user account information that stopped the job
	private BasicAccountInfo stoppedByInfo;
	/**
	 * Plain HashMap that setIdToLockContainer replaces as a whole; getIdToLockContainer returns
	 * the live map, not a copy.
	 */
	private Map<String, LockContainer> idToLockContainer = new HashMap<>();

	public JobRunContext(Job job, JobExecution jobExecution, DateTime jobStarted, DateTime deadline,
			boolean scheduled, JobScheduleProperties jobSchedule, BasicAccountInfo accountInfo, BasicAccountInfo initiatedByInfo, Alerter alerter) {
		this.deadline = deadline;
		this.job = job;
		this.scheduled = scheduled;
		this.jobSchedule = jobSchedule;
		this.accountInfo = accountInfo;
		this.initiatedByInfo = initiatedByInfo;
		
		// jobExecution must be non-null, because its ID and savepoint retention settings are
		// copied here and not read again.
		this.jobExecutionId = jobExecution.getId();
		this.useLastRunSavepointRetentionSetting = jobExecution.getUseLastRunSavepointRetentionSetting();
		this.customKeepSavepointCount = jobExecution.getCustomKeepSavepointCount();
		this.customKeepSavepointType = jobExecution.getCustomKeepSavepointType();
		
		this.jobStarted = jobStarted;
		this.jobRunStatistics = new JobRunStatistics(jobStarted, alerter);
		this.alerter = alerter;
		this.postRunActions = new PostRunActions();
		// Collections.synchronizedSet locks on the wrapper itself, so the
		// synchronized(stoppedSourceVids) blocks below use the same monitor and make multi-step
		// work such as copying or remove-then-add atomic.
		stoppedSourceVids = Collections.synchronizedSet(new HashSet<String>());
		initiallyFailedSourceVids = Collections.synchronizedSet(new HashSet<String>());
	}
	
	public BasicAccountInfo getInitiatedByInfo() {
		return this.initiatedByInfo;
	}
	
	public BasicAccountInfo getStoppedByInfo() {
		return stoppedByInfo;
	}

	public JobRunContext setStoppedByInfo(BasicAccountInfo stoppedByInfo) {
		this.stoppedByInfo = stoppedByInfo;
		return this;
	}
	
	public Map<String, LockContainer> getIdToLockContainer() {
		return idToLockContainer;
	}

	public JobRunContext setIdToLockContainer(final Map<String, LockContainer> idToLockContainer) {
		this.idToLockContainer = idToLockContainer;
		return this;
	}

	public PostRunActions getPostRunActions() {
		return postRunActions;
	}

	public BasicAccountInfo getAccountInfo() {
		return accountInfo;
	}

	public JobRunStatistics getJobRunStatistics() {
		return jobRunStatistics;
	}

	public Job getJob() {
		return job;
	}

	public Long getJobExecutionId() {
		return jobExecutionId;
	}
	
	public JobAction getCurrentAction() {
		return currentAction;
	}

	public JobRunContext setCurrentAction(JobAction currentAction) {
		this.currentAction = currentAction;
		return this;
	}

	public Object getSleepLock() {
		return sleepLock;
	}

	public boolean isStopped() {
		return isStopped;
	}
	
	public JobRunTask.STOP_REASON getStopReason() {
		return stopReason;
	}

	/**
	 * The two volatile writes are separate, so a reader may see the new flag before the new
	 * reason.
	 */
	public JobRunContext setStopped(boolean stopped, JobRunTask.STOP_REASON reason) {
		this.isStopped = stopped;
		this.stopReason = reason;
		return this;
	}
	
	public void addToStoppedSourceVids(String[] sourceVids) {
		// A null array is ignored, and duplicates collapse because the target is a set.
		if (sourceVids == null) {
			return;
		}
		synchronized (stoppedSourceVids) {
			stoppedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }
	
	public boolean isInStoppedSourceVids(String sourceVid) {
        synchronized (stoppedSourceVids) {
            return stoppedSourceVids.contains(sourceVid);
        }
    }
	
	public Set<String> getStoppedSourceVids() {		
        synchronized (stoppedSourceVids) {
            // Returns a snapshot copy taken under the lock, so callers can iterate it while other
            // threads change the set.
            return new HashSet<String>(stoppedSourceVids);
        }
    }
	
	public boolean isInInitiallyFailedSourceVids(String sourceVid) {
		synchronized (initiallyFailedSourceVids) {
			return initiallyFailedSourceVids.contains(sourceVid);
		}
	}
	
	public void addToInitiallyFailedSourceVids(String... sourceVids) {
		synchronized (initiallyFailedSourceVids) {
			// There is no null check here, unlike addToStoppedSourceVids: a null array makes
			// Arrays.asList throw.
			initiallyFailedSourceVids.addAll(Arrays.asList(sourceVids));
		}
	}


	/**
	 * Add action state
	 *
	 * @param actionState action state object
	 */
	public void addActionState(Object actionState) {
		actionStates.put(actionState.getClass(), actionState);
	}
	
	/**
	 * Checks if given action state is set
	 *
	 * @param clazz state class
	 * @return {@code true} if state exists
	 */
	public boolean hasActionState(Class clazz) {
		return actionStates.containsKey(clazz);
	}

	@SuppressWarnings("unchecked")
	public <T> T getActionState(Class<T> stateClass) {
		return (T) actionStates.get(stateClass);
	}

	/**
	 * Remove the action state of given class
	 *
	 * @param stateClass class
	 */
	public void removeActionState(Class stateClass) {
		actionStates.remove(stateClass);
	}

	/**
	 * @return true if the run is a scheduled run
     */
	public boolean isScheduledRun() {
		return scheduled;
	}

	public JobScheduleProperties getJobSchedule() {
		return jobSchedule;
	}

	/**
	 * @return true if no schedule end time is set or it is after current time
     */
	public boolean isScheduleEndTimeInLimits() {
		// A null deadline means there is no end time. Example: with a deadline of 10:00 and a
		// current time of 10:05 this gives false, which makes
		// isStoppedOrScheduleEndTimeNotInLimits true even if the run was never stopped.
		return deadline == null || deadline.isAfterNow();
	}

	public boolean isStoppedOrScheduleEndTimeNotInLimits() {
		return isStopped() || !isScheduleEndTimeInLimits();
	}

	public SiteRecoveryTestCleanupInfo getSiteRecoveryTestCleanupInfo() {
		return siteRecoveryTestCleanupInfo;
	}

	public JobRunContext setSiteRecoveryTestCleanupInfo(SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) {
		this.siteRecoveryTestCleanupInfo = siteRecoveryTestCleanupInfo;
		return this;
	}

	/**
	* Maps a replacement source vid to the initial source vid it substitutes.
    */
	public void addToSubstituteMap(String replacementSourceVid, String initialSourceVid) {
        // A second call with the same replacement VID overwrites the earlier initial VID.
        getNewSourceVidToInitialSourceVidMapping().put(replacementSourceVid, initialSourceVid);
    }

    Map<String, String> getNewSourceVidToInitialSourceVidMapping() {
        return newSourceVidToInitialSourceVidMapping;
    }

	/**
	* Replaces a stopped source vid with the replacement source vid if it is in the stopped set.
    */
	void findAndReplacedStoppedSourceVid(String toBeReplacedStoppedSourceVid, String replacementSourceVid) {
        // Remove and add happen under one lock, so a reader never sees the old VID gone before the
        // new one is added. Example: with stopped set {vm-1}, replacing vm-1 with vm-2 gives
        // {vm-2}, and if vm-1 is not stopped the set is unchanged.
        synchronized (stoppedSourceVids) {
            if (stoppedSourceVids.remove(toBeReplacedStoppedSourceVid)) {
                stoppedSourceVids.add(replacementSourceVid);
            }
        }
    }

	public boolean hasCustomRetentionSetting() {
		// A count of zero or less counts as no custom setting, as does a missing count or type.
		return customKeepSavepointCount != null && customKeepSavepointType != null && customKeepSavepointCount > 0;
	}

	/**
	 * flag to keep only the latest savepoint obtained
	 */
	@SuppressWarnings("deprecation")
	public boolean isCopyOneLatestOnly() {
		// If the job does not use schedule retention, the job options' flag decides; otherwise the
		// flag of this run's schedule does, and a missing schedule or flag means false. Example:
		// with schedule retention on and jobSchedule null, the result is false whatever the job
		// options say.
		return !job.getScheduleRetention() ?
				 (job.getJobOptions().getCopyOneLatestOnly() != null ? job.getJobOptions().getCopyOneLatestOnly() : false) :
				 (jobSchedule != null && jobSchedule.getCopyOneLatestOnly() != null ? jobSchedule.getCopyOneLatestOnly() : false);
	}
	
	public Integer getCustomKeepSavepointCount() {
		return customKeepSavepointCount;
	}
	
	public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
		return customKeepSavepointType;
	}
	
	public DateTime getJobStarted() {
		return jobStarted;
	}

	public int getCurrentRunCount() {
		return currentRunCount;
	}
	
	public JobRunContext setCurrentRunCount(int currentRunCount) {
		this.currentRunCount = currentRunCount;
		return this;
	}
	
	public boolean isNextSavepoint() {
		return nextSavepoint;
	}
	
	public void setNextSavepoint(boolean nextSavepoint) {
		this.nextSavepoint = nextSavepoint;
	}
}
