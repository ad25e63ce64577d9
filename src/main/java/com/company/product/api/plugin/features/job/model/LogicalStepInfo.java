package com.company.product.api.plugin.features.job.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A named step of a job run that a plugin reports.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class LogicalStepInfo {

	private String name;

	private Job.JobState state;

	public LogicalStepInfo(final String name, final Job.JobState state) {
		this.name = name;
		this.state = state;
	}
}
