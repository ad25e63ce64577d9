/*
 * Mutable request for a file indexing command, holding the target transporter host, the tasks to
 * index, a progress listener and a stop listener. Lombok generates getters, equals, hashCode,
 * toString and setters that return this, so a caller can set every field in one chained
 * expression.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExecuteFileIndexingCommandRequest {
	
	private TransporterHostInfo transporterHostInfo;
	private List<FileIndexingTask> fileIndexingTasks;
	private FileIndexingProgressListener listener;
	private StopListener stopListener;
	
}
