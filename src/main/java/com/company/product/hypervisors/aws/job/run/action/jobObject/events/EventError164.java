/*
 * Defines a persistent job event with warning or error severity that reports a failure involving a
 * source VM and a transporter. The constructor fills localized title and description keys and
 * links the event to the job and to both objects' vids. When no reason is given but a link is, the
 * link is shown in the reason slot instead.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "8A8380814F172744014F174432AC0007",
             id = "error164",
             isTransient = false,
             supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
                                     PlatformEventConstants.SEVERITY.ERROR })
public class EventError164 extends AbstractJobEvent {
    // The reason object comes from the inherited getReason, and learnMoreLink is passed through
    // toEmpty before the emptiness checks.
    public EventError164(Job job, Identifiable sourceVm, Identifiable transporter, String reason, String learnMoreLink, JobTypeDescriptor descriptor) {
        Object reasonObj = getReason(reason);

        learnMoreLink = StringUtils.toEmpty(learnMoreLink);

        // The check uses the raw reason string, not reasonObj: with reason "" and link "X", the
        // description gets "X" as the reason and "" as the link.
        if (org.apache.commons.lang3.StringUtils.isEmpty(reason)
                && org.apache.commons.lang3.StringUtils.isNotEmpty(learnMoreLink)) {
            reasonObj = learnMoreLink;
            learnMoreLink = "";
        }

        // Title arguments are the job type's display name, the source VM name and the source
        // object label from the descriptor.
        setL7Title("notification.error164.title",
                   descriptor.getName(true),
                   sourceVm.getName(),
                   descriptor.getSourceObject(false));
        setL7Description("notification.error164.text",
                         descriptor.getSourceDisk(false),
                         InventoryTypeService.toVid(transporter), transporter.getName(),
                         reasonObj, learnMoreLink);
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both the source VM and the transporter are recorded as related vids.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
    }
}
