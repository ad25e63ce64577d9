/*
 * Builds a critical, job-scoped notification that a backup repository is not licensed, allowed
 * only at ERROR or WARNING severity. It links the event to the job id and to inventory ids for
 * both the source object and the repository. The title takes the job type name, the source's name
 * and the descriptor's source object. The description takes the product sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "B0331D74E0B449F9B2BEEB853C9B589A",
        id = "lic21",
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class RepositoryNotLicensedAlarm extends AbstractJobEvent {

    // job, source, jobTypeDescriptor and brandingResolver are all dereferenced, so each must be
    // non-null.
    public RepositoryNotLicensedAlarm(Job job, Identifiable source, BackupRepository repository, JobTypeDescriptor jobTypeDescriptor, BrandingResolver brandingResolver) {
        String saleEmail = brandingResolver.getProductSalesEmail();
        setJobInfo(EventJobInfo.create(job.getId()));
        // Passed in a fixed order: the source's id first, then the repository's.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(repository));

        setL7Title("notification.lic21.title",
                jobTypeDescriptor.getName(true),
                source.getName(),
                jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.lic21.text", saleEmail);
    }

}
