/*
 * Builds a persisted job event reporting that processing of one object failed. It picks one of two
 * description templates depending on whether a retry will follow, and adds the retry interval to
 * the text only in the retry case.
 */
package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9ED138145C400138145C40D60000", id = "job.object.processing.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobObjectProcessingFailedEvent extends AbstractJobEvent {

    public JobObjectProcessingFailedEvent(Job job, Identifiable sourceObject, Object reason, int secondsSpent, boolean willRetry, long retryInterval,
                                          JobTypeDescriptor descriptor, Long jobExecutionId) {
        // Unlike the action-failed event, job is dereferenced directly here, so a null job throws.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        // The title uses the descriptor's source-object wording and past-tense action, with the
        // flags passed exactly as shown.
        setL7Title("event.job.object.processing.failed.title", descriptor.getSourceObject(true), descriptor.getPastAction(false));
        // The retry template also receives the interval in whole minutes and the source-object
        // wording once more. For example, retryInterval 150000 gives 150000 / 60000 = 2, with the
        // remainder dropped by long division.
        if (willRetry) {
            setL7Description("event.job.object.processing.failed.text2", sourceObject.getName(), descriptor.getSourceObject(false),
                    RenderingUtils.prettyMilliseconds(secondsSpent * 1000), retryInterval / 60000, getReason(reason), descriptor.getSourceObject(true));
        } else {
            // Without a retry, only the name, wording, elapsed time and reason are supplied.
            setL7Description("event.job.object.processing.failed.text1", sourceObject.getName(), descriptor.getSourceObject(false),
                    RenderingUtils.prettyMilliseconds(secondsSpent * 1000), getReason(reason));
        }
    }
}
