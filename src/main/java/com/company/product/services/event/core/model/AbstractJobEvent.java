/*
 * Base for events tied to a job: it holds the job info and the VIDs of related entities. Its
 * helpers return unresolved keys that describe the job or site recovery action an event came from,
 * for subclasses to use as message arguments. The toString variants add the job info to the
 * localized or English title and description.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

public abstract class AbstractJobEvent extends AbstractEvent implements JobAware, RelatedEntityAware {

	private EventJobInfo jobInfo;
	private String[] relatedVids;

	public EventJobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(EventJobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public String[] getRelatedVids() {
		return relatedVids;
	}

	public void setRelatedVids(String... relatedVids) {
		this.relatedVids = relatedVids;
	}

	protected Object getSourceParentDescription(Job job, @N SiteRecoveryAction siteRecoveryAction) {
		if (siteRecoveryAction != null) {
			// The stored position counts from zero, so position 0 is shown as action 1.
			int actionPosition = siteRecoveryAction.getPosition() + 1; // array from 0
			I18nKey actionName = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);
			return i18nKey("notification.source.parent.description.action", actionPosition, actionName);
		} else {
			// Used only when there is no action, and the job must then be non-null because its VID
			// and name are read.
			return i18nKey("notification.source.parent.description.job", InventoryTypeService.toVid(job), job.getName());
		}
	}

	protected Object getSourceParentTypeName(Job job, @N SiteRecoveryAction siteRecoveryAction) {
		// The action key wins whenever an action is given. In every other case, including a null
		// job, the job type key is returned.
		if (siteRecoveryAction != null) {
			return i18nKey("notification.source.parent.type.action");
		} else if (job != null) {
			return i18nKey("notification.source.parent.type.job");
		}
		return i18nKey("notification.source.parent.type.job");
	}

	@Override
	public String toString() {
		// Uses the getters because the title and description fields are private to the parent.
		return getClass().getSimpleName() + "{" + "jobInfo='" + jobInfo + "', title='" + getTitle() + '\'' + ", description='" + getDescription() + '\'' + ", transient='" + isTransient + '\'' + '}';
	}

	@Override
	public String toEnglishString() {
		return getClass().getSimpleName() + "{" + "jobInfo='" + jobInfo + "', title='" + getEnglishTitle() + '\'' + ", description='" + getEnglishDescription() + '\'' + ", transient='" + isTransient + '\''
				+ '}';
	}
}
