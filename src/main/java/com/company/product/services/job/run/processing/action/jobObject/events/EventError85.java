/*
 * Builds a persistent, critical job event about a source object and its backup repository. The
 * constructor links the job and both VIDs, and puts the job type, source and source kind in the
 * title. It picks one of two description fragments by the autorun flag, and keeps the flag and the
 * repository id for callers through read-only getters.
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

/**
 * Critical job event related to a backup repository; the text varies with the autorun flag.
 */
@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D60001", id = "error85", isTransient = false, isCritical = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError85 extends AbstractJobEvent {

    // A copy of the constructor argument; no setter exists, so it is only set at construction.
    private boolean autorun;
    // Boxed, so it holds whatever br.getId() returned, including null.
    private Long brId;

    public EventError85(
            final Job job,
            final Identifiable source,
            final BackupRepository br,
            final boolean autorun,
            final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(br));
        setL7Title("notification.error85.title",
                descriptor.getName(true),
                source.getName(),
                descriptor.getSourceObject(false));
        // autorun true selects notification.error85.text.2 and false selects text.1. The chosen
        // key follows the repository VID and name in the description.
        setL7Description("notification.error85.text", InventoryTypeService.toVid(br), br.getName(),
                Lang.toKey(autorun ?
                        "notification.error85.text.2" : "notification.error85.text.1"));
        this.autorun = autorun;
        this.brId = br.getId();
    }

    /**
     * @return the autorun
     */
    public boolean isAutorun() {
        return autorun;
    }

    /**
     * @return the brId
     */
    public Long getBrId() {
        return brId;
    }

}
