/*
 * Builds the critical job event error135 for a source VM and its backup repository. The
 * description is built from up to three localized fragments chosen by looking at the repository.
 * One fragment is the federated or standalone wording. The other two, a space reclaim hint and a
 * learn more text, are set only for forever incremental storage. Fragments that do not apply stay
 * as empty strings, so the same description key is used in every case.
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

@EventObject(uuid = "8A8380814F02783E014F03BD78870006", id = "error135", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError135 extends AbstractJobEvent {

    public EventError135(final Job job, final Identifiable sourceVm, final BackupRepository repository, final JobTypeDescriptor descriptor) {
        // These empty defaults mean the description receives "" in the reclaim and learn more
        // positions unless the repository is forever incremental.
        Object runSpaceReclaimString = "";
        Object learnMoreString = "";
        Object repositoryString  = "";

        // space reclaim hints only apply to forever incremental repositories
        if (repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            runSpaceReclaimString = Lang.toKey("notification.error135.text.run.space.reclaim");
            learnMoreString = Lang.toKey("notification.error135.text.run.space.reclaim.learn.more");
        }

        // check if repository is standalone or federated repository
        if (repository.isFederatedRepositoryMember()) {
            repositoryString = Lang.toKey("notification.error135.text.repo.federated.member");
        } else {
            repositoryString = Lang.toKey("notification.error135.text.repo.standalone");
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error135.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The argument order is: repository toVid value, repository name, the federated or
        // standalone fragment, the reclaim hint, then the learn more text. For example, a
        // standalone repository with any other storage type yields the standalone key followed by
        // two empty strings.
        setL7Description("notification.error135.text", InventoryTypeService.toVid(repository), repository.getName(), repositoryString, runSpaceReclaimString, learnMoreString);
    }
}
