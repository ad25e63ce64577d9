/*
 * Builds a persistent notification that a job failed during a repository action. The event is tied
 * to the job and to the repository in two ways: JobAware carries job info built from the job id,
 * and RelatedEntityAware carries the repository's inventory id. The constructor fills the text
 * first and then sets both links through the public setters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EF342E76C170142E8CCA2640002", id = "error95",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError95 extends AbstractRepositoryEvent implements JobAware, RelatedEntityAware {
  // Set from the job id in the constructor and replaceable later through setJobInfo.
  private EventJobInfo jobInfo;
  // Holds inventory ids of related entities, stored as given.
  private String[] relatedVids;

  // br is only Identifiable, so any entity with a name and id works, not just a repository.
  public EventError95(Identifiable br, Job job, BackupService.REPO_ACTION action) {
    String actionText = getDescription(action);

    setL7Title("notification.error95.title", job.getName());
    setL7Description("notification.error95.text", job.getName(), i18nKey(actionText), InventoryTypeService.toVid(br), br.getName());
    // EventJobInfo.create receives only the job id; the job name appears only in the text.
    setJobInfo(EventJobInfo.create(job.getId()));

    // Unlike the id-based siblings, this constructor links the repository through its inventory id
    // here instead of setting lParam.
    setRelatedVids(InventoryTypeService.toVid(br));
  }

  public EventJobInfo getJobInfo() {
    return jobInfo;
  }

  public void setJobInfo(EventJobInfo info) {
    this.jobInfo = info;
  }

  public String[] getRelatedVids() {
    return relatedVids;
  }

  // Varargs keeps the array it receives, so a caller's array is stored as-is.
  public void setRelatedVids(String... relatedVids) {
    this.relatedVids = relatedVids;
  }

}
