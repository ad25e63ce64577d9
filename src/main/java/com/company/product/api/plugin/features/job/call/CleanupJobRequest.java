package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Asks a plugin to remove what a job left behind, as recorded in its custom state.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CleanupJobRequest {

	private Job job;

	private byte[] customState;

	private JobCustomStateListener customStateListener;

	private PluginEventListener jobEventListener;
}
