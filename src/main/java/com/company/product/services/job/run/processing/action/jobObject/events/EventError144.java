/*
 * Builds the job event error144 for a source VM whose verification failed through an integration
 * software. The description takes the verification type's display text from JobUtils, the VM name,
 * the integration software name, the caller's I18nKey reason, and the software name again. Only
 * the source VM is linked.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

@EventObject(uuid = "2C90943C51E35A410151E35A41CC0000", id = "error144", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError144 extends AbstractJobEvent {

    public EventError144(final Job job, final String integrationSoftwareName, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final I18nKey reason, final JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error144.title", descriptor.getName(true), sourceVm.getName());
        // integrationSoftwareName fills the third and fifth argument positions, so the text for
        // this key can name the software twice without needing a second parameter.
        setL7Description("notification.error144.text", JobUtils.getVmVerificationTypeDisplayText(vmVerificationType), sourceVm.getName(), integrationSoftwareName, reason, integrationSoftwareName);
    }
}
