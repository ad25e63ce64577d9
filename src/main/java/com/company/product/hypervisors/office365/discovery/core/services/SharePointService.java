/*
 * Stores a SharePoint site tree read through ExchangeGraphService as SharePoint entities of a
 * discovery item. discoverRootSite stores the root with no top-level or parent site, then
 * discoverSubSites recurses depth first; each subsite gets the root as its top-level site and its
 * direct parent as its parent site. Each site is matched to a stored entity by discovery item and
 * Graph id, then updated or created under an exclusive lock and saved in a write transaction. The
 * two getters read the tree back: subsites by top-level site, top-level sites by type group.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores SharePoint sites read from Graph as SharePoint entities of a discovery item: a top-level
 * site (site collection) under its type group and all its subsites below it.
 */
@Service
public class SharePointService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    /**
     * One lock owner shared by every discovery run through this service.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 SharePoint service");

    /**
     * The subsites (at any depth) whose top-level site is the given one.
     */
    public List<SharePoint> getByTopLevelSite(final SharePoint topLevelSite) throws Office365DiscoveryServiceException {
        try {
            // Subsites at every depth point to the root rather than to their parent, so this
            // returns the whole tree below it.
            return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, SharePoint.COLUMN_TOP_LEVEL_SITE, topLevelSite);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The top-level sites of the type group.
     */
    public List<SharePoint> getTopLevelByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
        try {
            List<SharePoint> sites = gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI,
                    SharePoint.COLUMN_TYPE_GROUP, typeGroup);
            List<SharePoint> topLevel = new ArrayList<>();
            // Top-level sites are those stored without a top-level site; they are filtered in
            // memory after all sites of the group, subsites included, are loaded.
            for (SharePoint site : sites) {
                if (site.getTopLevelSite() == null) {
                    topLevel.add(site);
                }
            }
            return topLevel;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Stores the root site of the request and then its subsites, depth first. Returns the stored
     * root site, or null when the Graph site has no id or is stored twice.
     */
    public SharePoint discoverRootSite(final DiscoverRootSharePointRequest request) throws Office365DiscoveryServiceException {
        try {
            // The root gets neither a top-level nor a parent site, which marks it top-level; it
            // then becomes the top-level site of all its subsites.
            SharePoint root = discoverSite(request, request.getRootSite(), null, null);
            if (root == null) {
                return null;
            }
            discoverSubSites(request, root, root);
            return root;
        } catch (Office365DiscoveryServiceException e) {
            // Rethrown as is so it is not wrapped twice by the catch-all below.
            throw e;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private void discoverSubSites(final DiscoverRootSharePointRequest request, final SharePoint topLevelSite, final SharePoint parent)
            throws Exception {
        ExchangeGraphService graph = request.getExchangeGraphService();
        // Subsites are listed by the stored parent's guid, the Graph composite id. The stop
        // listener is checked before each subsite and again at every depth, so stopping keeps the
        // sites stored so far and skips the rest.
        for (Site subSite : graph.getSubSites(parent.getGuid())) {
            StopListener stopListener = request.getStopListener();
            if (stopListener != null && stopListener.isStopped()) {
                return;
            }
            SharePoint stored = discoverSite(request, subSite, topLevelSite, parent);
            // A subsite that returned null (no id, duplicates, or new and locked elsewhere) is not
            // descended into, so its own subsites are skipped too.
            if (stored != null) {
                discoverSubSites(request, topLevelSite, stored);
            }
        }
    }

    private SharePoint discoverSite(final DiscoverRootSharePointRequest request, final Site site, final SharePoint topLevelSite,
                                    final SharePoint parentSite) throws Exception {
        final Office365DiscoveryItem di = request.getDi();
        // The display name falls back to the site's name and may still be null; the stored name
        // falls back further to the URL and then the id.
        final String displayName = site.displayName != null ? site.displayName : site.name;
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(site));
        if (site.id == null || site.id.isEmpty()) {
            alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(site));
            return null;
        }
        List<SharePoint> candidates = gr.getMultipleByAttribute(SharePoint.class, null, SharePoint.COLUMN_DI, di, SharePoint.COLUMN_GUID, site.id);
        // Two or more stored entities for one Graph id under the same discovery item are
        // ambiguous, so the site is skipped rather than one being picked.
        if (candidates.size() > 1) {
            alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(site), site.id);
            return null;
        }
        final SharePoint sharePoint = candidates.size() == 1 ? candidates.get(0) : new SharePoint();
        LockResult lock = null;
        try {
            // A stored site is locked as an entity. A new one has no id yet, so the lock is on the
            // Graph id plus the discovery item id: site "h,s,w" under item 7 locks "h,s,w_7".
            LockRequest lockRequest = sharePoint.getId() != null
                    ? LockRequest.exclusive(sharePoint, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER)
                    : LockRequest.exclusive(site.id + "_" + di.getId(), DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
            lock = lockService.lock(lockRequest);
            if (lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(site),
                        Office365Utils.getClassName(site), LockUtils.getBlockingActivity(lock, gr));
                // When another activity holds the lock nothing is updated, but a stored site is
                // still returned so its subsites are walked; a new site returns null.
                return sharePoint.getId() != null ? sharePoint : null;
            }
            final DateTime timestamp = request.getTimestamp();
            if (sharePoint.getId() == null) {
                // Guid and added time are set only on creation; all other fields are refreshed on
                // every run.
                sharePoint.setGuid(site.id).setAdded(timestamp);
            }
            // Graph's composite id is "hostname,siteCollectionId,webId".
            String[] idParts = site.id.split(",");
            // The site's default drive supplies the drive id, the used quota as size, and the
            // owner for members; a null drive leaves these null or empty.
            Drive drive = request.getExchangeGraphService().getSiteDrive(site.id);
            // Example split: "host,abc,def" gives site id "abc" and web id "def"; an id without
            // commas is used whole as the site id, with no web id.
            sharePoint.setDiscoveryItem(di)
                    .setOffice365TypeGroup(request.getTypeGroup())
                    .setTopLevelSite(topLevelSite)
                    .setParentSite(parentSite)
                    .setName(displayName != null ? displayName : site.webUrl != null ? site.webUrl : site.id)
                    .setSiteId(idParts.length > 1 ? idParts[1] : site.id)
                    .setWebId(idParts.length > 2 ? idParts[2] : null)
                    .setSiteUrl(site.webUrl)
                    .setDriveId(drive != null ? drive.id : null)
                    .setSize(drive != null && drive.quota != null ? drive.quota.used : null)
                    .setOwnerType(request.getOwnerType())
                    .setMembers(getMembers(request, site, drive))
                    .setUpdated(timestamp);
            sharePoint.setCondition(Hierarchical.CONDITION.NORMAL);
            // The save and the end message run inside one write transaction.
            gr.write(() -> {
                gr.save(sharePoint);
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
                        Office365Utils.getClassName(site), sharePoint.toString());
            });
            return sharePoint;
        } finally {
            // Runs even when reading the drive or saving throws; lock is still null when
            // lockService.lock itself threw, and then nothing is unlocked.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * The licence-counting users of a site: for a personal site its owner, when that user counts;
     * group sites and other sites add nobody of their own.
     */
    private List<String> getMembers(final DiscoverRootSharePointRequest request, final Site site, final Drive drive) {
        // Group-owned discoveries, non-personal sites and drives without a known owner user give
        // no members.
        if (request.getOwnerType() == Office365Constants.OWNER_TYPE.GROUP || !SharePointUtils.isPersonalSite(site)
                || drive == null || drive.owner == null || drive.owner.user == null || drive.owner.user.id == null) {
            return Collections.emptyList();
        }
        String ownerId = drive.owner.user.id;
        List<String> counting = request.getAllLicenceCountingUsers();
        // A null counting list lets any owner count; otherwise the owner must be in it. Owner "u1"
        // with counting list [u2] gives an empty list.
        return counting == null || counting.contains(ownerId) ? Collections.singletonList(ownerId) : Collections.emptyList();
    }
}
