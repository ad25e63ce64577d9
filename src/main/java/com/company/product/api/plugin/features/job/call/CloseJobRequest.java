/*
 * Carries what closing a job run needs: the job, plus listeners for its custom state, temporary
 * objects, events and stop requests. Each Lombok setter returns the request, so the setters can be
 * chained.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Closes the plugin side of a job run.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CloseJobRequest {

	private Job job;

	private JobCustomStateListener customStateListener;

	private JobVolatileObjectListener jobVolatileObjectListener;

	private PluginEventListener jobEventListener;

	/**
	 * Lets the close step check whether a stop was asked for.
	 */
	private JobStopListener stopListener;
}
