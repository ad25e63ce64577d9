package com.company.product.services.plugin.core.integration;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * A plugin notification of a job run that no integration turned into a dedicated event. Title and text are
 * the notification's own ("notification.&lt;id&gt;.title" and ".text") with the job, the source, the reason
 * and the learn-more text.
 */
@EventObject(uuid = "5E0B3C2A9D4F4E7B8C1A2D3E4F5A6B7C", id = "plugin", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class PluginNotificationEvent extends AbstractJobEvent {

	public PluginNotificationEvent(final String notificationId, final Long jobId, final String jobName, final String sourceName,
			final String reason, final String learnMore, final String... relatedVids) {
		if (jobId != null) {
			setJobInfo(EventJobInfo.create(jobId));
		}
		setRelatedVids(relatedVids);
		setL7Title("notification." + notificationId + ".title", jobName, sourceName);
		setL7Description("notification." + notificationId + ".text", jobName, sourceName, reason, learnMore == null ? "" : learnMore);
	}
}
