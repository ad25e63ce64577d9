/*
 * Builds a non-transient job event registered as joex18 that reports a list of transporter
 * detection verdicts. Like the other verdict-carrying events, it keeps the live list in a
 * transient field and also stores a serialized Custom wrapper as UTF-8 bytes in customInfo. Only
 * the title takes an argument, the source parent description, and no related inventory ids are
 * set.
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
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
	uuid = "8A9E9EF43F584962013F584D6D560001",
	id = "joex18",
	isTransient = false,
	supportedSeverities =
		{
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING
		}
)
public class NoTransportersAvailableAlarm extends AbstractJobEvent
	implements CustomInfoAware
{
	public static final String JOEX_18 = "joex18";
	private byte[] customInfo;
	// Final as well as transient: it is assigned once in the constructor, and Java serialization
	// skips it, leaving customInfo as the only serialized copy.
	private final transient List<TransporterDetectionResponse.Verdict> verdicts;

	// Wrapper serialized into customInfo; its fields decide the layout of the stored text.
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

	public NoTransportersAvailableAlarm(Job job,
		@N SiteRecoveryAction siteRecoveryAction,
		List<TransporterDetectionResponse.Verdict> verdicts)
	{
		Object sourceParentDescription = getSourceParentDescription(job,
			siteRecoveryAction);
		setL7Title("notification.joex18.title",
			sourceParentDescription);
		// The description key is set with no arguments, so its text cannot name the job or any
		// object.
		setL7Description("notification.joex18.text");

		setJobInfo(EventJobInfo.create(job.getId()));
		// Stores the caller's list itself, not a copy.
		this.verdicts = verdicts;
		Custom custom = new Custom(verdicts);
		// RenderingUtils turns the wrapper into a String, which is encoded as UTF-8; later changes
		// to the list do not reach these bytes.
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

	public void setCustomInfo(byte[] customInfo)
	{
		this.customInfo = customInfo;
	}
}
