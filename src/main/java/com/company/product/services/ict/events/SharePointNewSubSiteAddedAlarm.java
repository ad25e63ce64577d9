/*
 * Builds the job alarm raised when a new SharePoint sub-site is found under a protected site. The
 * constructor does all the work in one pass: it fills the numeric parameters from the sub-site,
 * computes the sub-site's vid once, attaches the job id and the related vid, and fills the
 * localized title and description. After construction, only getters are called. The vid is kept in
 * a field and returned by getSubSiteVid.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A new sub-site appeared under a protected SharePoint site and is added to the job.
 */
@EventObject(
        id = "ict.sharepoint.new.subsite",
        uuid = "232F671CA81841F78E9FF70D54582A07",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class SharePointNewSubSiteAddedAlarm extends AbstractJobEvent implements ParameterAware {

    // Holds the sub-site's id once setParameters has run. It stays null if no item was given.
    private Long lParam;
    private Long rParam;

    // The left parameter is the item id and the right one is the uuid of its type.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        // Null when the item was null or when its type could not be resolved.
        return rParam;
    }

    // Fills both parameters from one inventory item. A null item leaves both null. An item whose
    // type lookup returns null still gets its id in lParam, while rParam stays null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    private final String subSiteVid;

    // job and subSite must be non-null because their id and name are read directly. parentSite may
    // be null, and then it renders as an empty string in both texts.
    public SharePointNewSubSiteAddedAlarm(Job job, Identifiable subSite, Identifiable parentSite) {
        setParameters(subSite);
        // The vid is computed once and used for both the related-vid list and getSubSiteVid, so
        // the two always hold the same string.
        this.subSiteVid = InventoryTypeService.toVid(subSite);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(subSiteVid);
        // The title arguments are the sub-site name, then the parent name. The description adds
        // the job name as a third argument. Example: a sub-site "Projects" with a null parent
        // gives ("Projects", "").
        setL7Title("notification.ict.sharepoint.new.subsite.title", subSite.getName(), parentSite == null ? "" : parentSite.getName());
        setL7Description("notification.ict.sharepoint.new.subsite.text", subSite.getName(),
                parentSite == null ? "" : parentSite.getName(), job.getName());
    }

    public String getSubSiteVid() {
        return subSiteVid;
    }

}
