package com.company.product.api.plugin.features.job.model.listeners;


/**
 * Receives the identifier of the session a job opened on its transporter.
 */
public interface JobSessionListener {

	void reportSessionId(String sessionId);
}
