package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;

/**
 * Records the temporary objects (snapshots, volumes) a job creates and removes, so that leftovers can be cleaned up.
 */
public interface JobVolatileObjectListener {

	void reportCreation(ReportCreationRequest request);

	void reportRemoval(ReportRemovalRequest request);

	void reportObsolete(ReportObsoleteRequest request);
}
