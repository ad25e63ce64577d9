/*
 * Bundles one job with the listeners and services the plugin reports to while running it. Every
 * field starts null from the no-argument constructor and is filled through chained setters, each
 * of which returns the request itself.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * What a plugin job service needs to run one job: the job and the listeners it reports to.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ExecuteJobRequest {

	private Job job;

	/**
	 * Receives state reports, transport modes and logical steps during the run.
	 */
	private JobProgressListener jobProgressListener;

	/**
	 * Stores the custom state the job reports, which a later run or cleanup can read back.
	 */
	private JobCustomStateListener customStateListener;

	private JobVolatileObjectListener jobVolatileObjectListener;

	private JobStopListener jobStopListener;

	private PluginEventListener jobEventListener;

	private JobSessionListener jobSessionListener;

	/**
	 * Rewrites the metadata of the savepoints the job writes, such as their expiry date or
	 * encryption info.
	 */
	private JobSavepointMetadataListener jobSavepointMetadataListener;

	private PluginLockService lockService;

	private QuiescingService quiescingService;
}
