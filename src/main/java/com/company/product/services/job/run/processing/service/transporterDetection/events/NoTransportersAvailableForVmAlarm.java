/*
 * Builds a non-transient job event registered as joex24 that reports, for one source object, that
 * none of the given transporters can be used. Unlike the other verdict events, it builds its own
 * verdicts: one source-transporter-not-available verdict with reason CANNOT_PING for each
 * transporter passed in. The verdicts are kept as a live transient list and also serialized into
 * customInfo as UTF-8 bytes, and the source object is linked as the only related inventory id.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@EventObject(
	uuid = "8A9E9EEE3F8FC838013F8FE5EAF30003",
	id = "joex24",
	isTransient = false,
	supportedSeverities =
		{
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING
		}
)
public class NoTransportersAvailableForVmAlarm extends AbstractJobEvent
	implements CustomInfoAware
{
	public static final String JOEX_24 = "joex24";
	private byte[] customInfo;
	private transient List<TransporterDetectionResponse.Verdict> verdicts;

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

	// The transporter collection is read once while the verdicts are built; an empty collection
	// yields an empty verdict list that is still serialized.
	public NoTransportersAvailableForVmAlarm(Job job,
	    @N SiteRecoveryAction siteRecoveryAction, Identifiable sourceObject,
	    Collection<TransporterHost> transporters, JobTypeDescriptor descriptor)
	{
		Object sourceParentDescription = getSourceParentDescription(job,
			siteRecoveryAction);
		// Title arguments: the descriptor name obtained with true, the source object's name, and
		// the descriptor's source object text obtained with false.
		setL7Title("notification.joex24.title", descriptor.getName(true), sourceObject.getName(), descriptor.getSourceObject(false));
		setL7Description("notification.joex24.text",
			sourceParentDescription);

		setJobInfo(EventJobInfo.create(job.getId()));
		// Only the source object is linked; the transporters appear only inside the verdicts.
		setRelatedVids(InventoryTypeService.toVid(sourceObject));

		// The initial capacity of 2 is only a starting size; ArrayList grows as needed, e.g. five
		// transporters give five verdicts.
		List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>(2);
		for (TransporterHost th : transporters)
		{
			// Each transporter gets the same reason, CANNOT_PING, whatever check actually failed
			// upstream; verdicts keep the collection's iteration order.
			verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
		}
		// This list is created here and not shared with the caller, so only code that reads it
		// through getVerdicts can change it.
		this.verdicts = verdicts;
		Custom custom = new Custom(verdicts);
		// Serialized after the loop, so customInfo holds exactly the verdicts built above, one for
		// each transporter.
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
