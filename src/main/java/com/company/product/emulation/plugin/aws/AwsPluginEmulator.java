/*
 * Builds the AWS plugin's job service from the log, metadata and localization services kept by the
 * base class, making a new instance on each call.
 */
package com.company.product.emulation.plugin.aws;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.aws.job.AwsJobEmulatorService;

/**
 * Emulated AWS EC2 plugin: jobs run in {@link AwsJobEmulatorService}.
 */
public class AwsPluginEmulator extends AbstractPluginEmulator {

	@Override
	public JobService getJobService() {
		return new AwsJobEmulatorService(ls, pms, locs);
	}
}
