/*
 * Starts an ICT run and a license check after a job run, choosing a reason from the job's type.
 * Types without a reason are skipped. With a reason, ICT runs on all jobs for the job's hypervisor
 * type. Replication, real-time replication, backup and file-level jobs also get a license
 * compliance check. In debug mode, a JSON setting can switch off either step. Any error is
 * reported and the action still answers succeeded.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.JsonUtils;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunIctAfterJobRun.BEAN_NAME)
@Scope("prototype")
public class RunIctAfterJobRun extends AbstractJobAction implements SupportsPostRun {
	public static final String BEAN_NAME = "RunIctAfterJobRun";

	@Autowired
	private IctService ictService;
	@Autowired
	private LicensingService licensingService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Override
	public RunJobActionResponse postRun(final RunJobActionRequest request) {
		try {
			final JobRunContext jobRunContext = request.getContext();
			final Job job = jobRunContext.getJob();
			IctService.REASON reason = null;
			// Both replication types share one reason, as do both failover types; any type not
			// listed leaves reason null and ends as skipped.
			switch (job.getType()) {
				case REPLICATION:
				case REAL_TIME_REPLICATION:
					reason = IctService.REASON.AFTER_REPLICATION_JOB_RUN;
					break;
				case BACKUP:
					reason = IctService.REASON.AFTER_BACKUP_JOB_RUN;
					break;
				case FILE_LEVEL:
					reason = IctService.REASON.AFTER_FILE_LEVEL_BACKUP_JOB_RUN;
					break;
				case BACKUP_COPY:
					reason = IctService.REASON.AFTER_BACKUP_COPY_JOB_RUN;
					break;
				case REPLICA_FAILOVER:
				case REAL_TIME_REPLICA_FAILOVER:
					reason = IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN;
					break;
				case REPLICA_FAILBACK:
					reason = IctService.REASON.AFTER_REPLICA_FAILBACK_JOB_RUN;
					break;
				case SITE_RECOVERY:
					// The execution is loaded by the context's id; a test site recovery gets no
					// reason and so is skipped.
					final JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
					if (!jobExecution.isTestSiteRecovery()) reason = IctService.REASON.AFTER_SITE_RECOVERY_RUN;
					break;
				default:
					break;
			}
			if (reason != null) {
				// Both flags start false, so each step runs unless the debug settings turn it off.
				boolean isRunIctOnAllJobsDisabled = false;
				boolean isCheckJobLicenseCompliance = false;
				try {
					// in debug mode single actions can be switched off through the settings
					if (GlobalSettingsService.isDebugMode()){
						// An absent setting yields an empty string.
						final String actionConfig = settingsService.getStringValue("services.disable.action.config", "");
						isRunIctOnAllJobsDisabled = JsonUtils.isDisabled("runIctOnAllJobs", actionConfig);
						isCheckJobLicenseCompliance = JsonUtils.isDisabled("checkJobLicenseCompliance", actionConfig);
						alerter.info(MessageFormat.format("After ict job run: isRunIctOnAllJobsDisabled={0}, isCheckJobLicenseCompliance={1}", isRunIctOnAllJobsDisabled, isCheckJobLicenseCompliance));
					}
				} catch (final Throwable t) {
					// A failure here leaves each flag at whatever value it had reached, and the
					// steps below still run.
					alerter.error(t);
				}

				if (!isRunIctOnAllJobsDisabled) {
					// The request is built from the chosen reason and the job's hypervisor type.
					ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, job.getHvType()));
				}

				// Backup copy, failover, failback and site recovery jobs get the ICT run but no
				// license check; a BACKUP job gets both.
				if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.REAL_TIME_REPLICATION
					|| job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.FILE_LEVEL) {
					if (!isCheckJobLicenseCompliance) {
						alerter.l7info("services.licensing.queueing.ict.job.run", new Object[]{request.getContext().getJob().getName()});
						// The job's name goes into the message, and its id goes to the licensing
						// service.
						licensingService.checkJobLicenseCompliance(request.getContext().getJob().getId());
					}
				}

				// Succeeded whenever a reason was found, even if the settings switched off both
				// steps.
				return RunJobActionResponse.succeeded();
			}
			return RunJobActionResponse.skipped();
		} catch (final Throwable t) {
			alerter.error(t);
			return RunJobActionResponse.succeeded();
		}
	}

	@Override
	public int getPostRunWeight(final JobRunContext jobRunContext) {
		// Zero weight for post run.
		return 0;
	}
}
