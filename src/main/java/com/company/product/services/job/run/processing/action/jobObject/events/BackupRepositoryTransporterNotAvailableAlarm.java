/*
 * Builds the job event joex11, raised when the transporter host assigned to a job's storage target
 * is not available. One constructor covers a backup repository target and the other covers a tape
 * cartridge. Both fill the same four pieces in the same order: the job id, the related inventory
 * objects, a title and a description. Only the target object and the final type key differ, so one
 * description key serves both cases. The two overloads differ only in their second parameter type,
 * so a bare null literal in that position makes the call ambiguous and it does not compile.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9ED439E3765D0139E3784DC40001", id = "joex11", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryTransporterNotAvailableAlarm extends AbstractJobEvent {

    /**
     * Backup repository transporter is not available alarm
     *
     * @param job job
     * @param br repository
     * @param transporterHost transporter host assigned to repository
     * @param source source
     * @param descriptor descriptor
     */
    public BackupRepositoryTransporterNotAvailableAlarm(final Job job, final BackupRepository br, final TransporterHost transporterHost, final Identifiable source, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Links the event to the source, the repository and the transporter host, in that order.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(br), InventoryTypeService.toVid(transporterHost));
        // All title arguments come from the descriptor and the source rather than the repository,
        // so the title reads the same for both constructors.
        setL7Title("notification.joex11.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        // Each named object is passed as its toVid value followed by its name. The trailing
        // Lang.toKey("common.type.br") tells the shared text that the target is a backup
        // repository.
        setL7Description("notification.joex11.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), InventoryTypeService.toVid(br), br.getName(), InventoryTypeService.toVid(job), job.getName(), Lang.toKey("common.type.br"));
    }


    /**
     * Tape transporter is not available alarm
     *
     * @param job job
     * @param tapeCartridge tape cartridge
     * @param transporterHost transporter host
     * @param source source
     * @param descriptor descriptor
     */
    public BackupRepositoryTransporterNotAvailableAlarm(final Job job, final TapeCartridge tapeCartridge, final TransporterHost transporterHost, final Identifiable source, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(tapeCartridge), InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.joex11.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        // Same argument layout as the repository constructor, with the cartridge in the target
        // pair and "common.type.tapedevice" as the type key.
        setL7Description("notification.joex11.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), InventoryTypeService.toVid(tapeCartridge), tapeCartridge.getName(), InventoryTypeService.toVid(job), job.getName(), Lang.toKey("common.type.tapedevice"));
    }

}
