/*
 * Builds a non-transient job event registered as joex19 that carries a list of transporter
 * detection verdicts. The verdicts travel in two forms: the live list in a transient field for
 * in-process readers, and a serialized Custom wrapper stored as UTF-8 bytes in customInfo through
 * the CustomInfoAware accessors. The title uses the source parent description and the description
 * uses the descriptor's host text; no related inventory ids are set.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
	uuid = "8A9E9EF43F584962013F584D7EC10002",
	id = "joex19",
	isTransient = false,
	supportedSeverities =
		{
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING
		}
)
public class NoTransporterToHostConnectionsAlarm extends AbstractJobEvent
	implements CustomInfoAware
{
	// Same value as the id in the EventObject annotation, exposed for code that needs the id as a
	// constant.
	public static final String JOEX_19 = "joex19";
	// Holds the UTF-8 bytes of the serialized Custom wrapper; it is set once in the constructor
	// and can be replaced through setCustomInfo.
	private byte[] customInfo;
	// Marked transient, so Java serialization skips it; after such a round trip the verdicts
	// survive only inside customInfo.
	private transient List<TransporterDetectionResponse.Verdict> verdicts;

	// Wrapper handed to RenderingUtils.serialize; its fields determine the shape of the text
	// stored in customInfo.
	public static class Custom
	{
		private short v = 1;
		private List<TransporterDetectionResponse.Verdict> verdicts;

		public Custom(List<TransporterDetectionResponse.Verdict> verdicts)
		{
			this.verdicts = verdicts;
		}

		public List<TransporterDetectionResponse.Verdict> getVerdicts()
		{
			return verdicts;
		}
	}

	public NoTransporterToHostConnectionsAlarm(Job job,
		@N SiteRecoveryAction siteRecoveryAction,
		List<TransporterDetectionResponse.Verdict> verdicts, JobTypeDescriptor descriptor)
	{
		Object sourceParentDescription = getSourceParentDescription(job,
			siteRecoveryAction);
		setL7Title("notification.joex19.title",
			sourceParentDescription);
		// The description key gets a single argument, the descriptor's host text obtained with
		// false.
		setL7Description("notification.joex19.text",  descriptor.getHost(false));

		setJobInfo(EventJobInfo.create(job.getId()));
		// Keeps the list the caller passed, not a copy, so getVerdicts reflects later changes to
		// that list.
		this.verdicts = verdicts;
		Custom custom = new Custom(verdicts);
		// The serialized text is fixed at this moment, so later changes to the verdict list show
		// up in getVerdicts but not in customInfo.
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}

	public List<TransporterDetectionResponse.Verdict> getVerdicts()
	{
		return verdicts;
	}

	public byte[] getCustomInfo()
	{
		return customInfo;
	}

	// Replaces the stored bytes as given; nothing here keeps them in step with the verdicts field.
	public void setCustomInfo(byte[] customInfo)
	{
		this.customInfo = customInfo;
	}
}
