/*
 * Chained-setter request carrying a plugin event holder together with its source, alerter, acting
 * account, job info and event parameters for posting.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all six fields; chain =
 * true makes each setter return this.
 */
@Data
@Accessors(chain = true)
public class PostEventRequest {
	private PluginEventHolder holder;

	private EventConstants.SOURCE source;

	private Alerter alerter;

	private AccountInfo accountInfo;

	private EventJobInfo jobInfo;

	private EventParameters eventParameters;

	public PostEventRequest() {
	}
}
