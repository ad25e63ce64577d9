/*
 * Carries a job run's live data-copy progress: three phase flags, the job start time, a final
 * report and a list of live reports, with chained setters for one-expression building.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class LiveJobRunStatisticsInfo {

	private boolean dataCopyFinished;
	private boolean dataCopyStarting;
	private boolean dataCopyInProgress;
	private DateTime jobStarted;
	private JobDataCopyReport finalJobDataCopyReport;
	private List<JobDataCopyReport> jobLiveDataCopyReports;

}
