/*
 * Builds a job alarm from a map of source transporter hosts to the target hosts each could not
 * connect to. The constructor records the job's id, sets a localized title from the job and the
 * optional site recovery action, and a description carrying the number of map entries. It then
 * turns the map into host names, serializes them inside a Custom object and keeps the result as
 * UTF-8 bytes, which the CustomInfoAware getter and setter expose.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * No source transporter of the job can reach a target transporter: for each source transporter the
 * alarm lists the target transporters it failed to connect to. The pairs travel as custom info.
 */
@EventObject(
	uuid = "8A9E9EF43F584962013F584D6D560003",
	id = "joex20",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class NoTransporterToTransporterConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

	// Payload that is serialized into the custom info; it carries the source-name-to-target-names
	// map built by the constructor.
	public static class Custom {
		private short v = 1;
		private Map<String, List<String>> connections;

		public Custom(Map<String, List<String>> connections) {
			this.connections = connections;
		}

		public Map<String, List<String>> getConnections() {
			return connections;
		}
	}

	private byte[] customInfo;

	public NoTransporterToTransporterConnectionAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction,
			Map<TransporterHost, List<TransporterHost>> notConnectedTransporters) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setL7Title("notification.joex20.title", getSourceParentDescription(job, siteRecoveryAction));
		// The count is the number of source hosts, not of failed pairs: two sources with three
		// unreachable targets each give 2.
		setL7Description("notification.joex20.text", notConnectedTransporters.size());
		// A LinkedHashMap keeps the iteration order of the given map. Keys are host names, so if
		// two source hosts share a name, the later entry replaces the earlier one.
		Map<String, List<String>> connections = new LinkedHashMap<>();
		for (Map.Entry<TransporterHost, List<TransporterHost>> entry : notConnectedTransporters.entrySet()) {
			List<String> targets = new ArrayList<>();
			for (TransporterHost target : entry.getValue()) {
				targets.add(target.getName());
			}
			connections.put(entry.getKey().getName(), targets);
		}
		// Stored through the setter as UTF-8 bytes of the serialized text, so readers must decode
		// with the same charset.
		setCustomInfo(RenderingUtils.serialize(new Custom(connections)).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public byte[] getCustomInfo() {
		return customInfo;
	}

	@Override
	public void setCustomInfo(byte[] customInfo) {
		this.customInfo = customInfo;
	}
}
