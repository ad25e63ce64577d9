/*
 * Serves the Microsoft 365 part of the inventory tree to the console, and also serves account
 * details and protectable objects. collect, search and getVirtualMachines each catch every
 * Throwable and rethrow it as an InventoryCollectorException. collect either expands one node
 * through listChildren or builds the whole tree through collectEnvironment, and search always
 * builds the whole tree. Nodes are built from entities loaded through gr and turned into nodes by
 * inventoryNodeService, and appendTo is the single place where children are added. SharePoint
 * lists pass through topLevelSites wherever sites are listed beside other objects, so subsites
 * only appear when their parent site is expanded.
 */
package com.company.product.hypervisors.office365.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory of Microsoft 365: accounts (discovery items), their type groups (Mailboxes, OneDrive,
 * Sites, Teams and their sub-groups), and the mailboxes, drives, sites (with subsites) and teams
 * (with channels) in them.
 */
@Component
public class Office365InventoryCollector extends AbstractInventoryCollector {

    /**
     * Used only by toDto, to fill the DTO's locked flag for an account.
     */
    @Autowired
    private LockService lockService;

    /**
     * Supplies the children of mailbox and folder nodes in listChildren.
     */
    @Autowired
    private ExchangeFolderService exchangeFolderService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        // The collector answers only for the Office 365 environment view.
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // Exchange folders can be listed but are not protectable, so getVirtualMachines rejects
        // them.
        return CollectionUtils.arl(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, Office365Constants.TYPE.OFFICE365_TYPE_GROUP,
                Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, Office365Constants.TYPE.OFFICE365_ONE_DRIVE,
                Office365Constants.TYPE.OFFICE365_SHARE_POINT, Office365Constants.TYPE.OFFICE365_TEAM);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        // Any failure, including an unknown type name or a vid that cannot be parsed, reaches the
        // caller as an InventoryCollectorException.
        try {
            // With a root vid, only that node's direct children are returned; without one, the
            // full tree is returned.
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // The vid is split into its type name (one) and its id (two), which is the order
                // listChildren takes them in.
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                // Include and exclude types, selection and filters are all null, so the case
                // chosen by the node's type decides the children.
                return listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, null).getChildren();
            }
            return collectEnvironment(null);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            // A null or empty filter yields the same tree as collect without a root vid.
            return collectEnvironment(request.getFilter());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The protectable objects (mailboxes, drives, top-level sites, teams) under the node.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        try {
            // The root is only a holder, and its children become the result list in the order they
            // were appended.
            InventoryNode root = new InventoryNodeImpl().setChildren(new ArrayList<>());
            // Type names outside the enum make valueOf throw, which is wrapped like any other
            // failure.
            switch (Office365Constants.TYPE.valueOf(type)) {
                // For an account the order is mailboxes, then drives, then top-level sites, then
                // teams, and type groups are ignored.
                case OFFICE365_DISCOVERY_ITEM -> {
                    Office365DiscoveryItem di = gr.get(Office365DiscoveryItem.class, id);
                    appendTo(root, gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di));
                    appendTo(root, gr.getMultipleByAttribute(OneDrive.class, null, "discoveryItem", di));
                    appendTo(root, topLevelSites(gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", di)));
                    appendTo(root, gr.getMultipleByAttribute(Team.class, null, "discoveryItem", di));
                }
                // Recursive, so a top type group also yields the objects of all of its sub-groups.
                case OFFICE365_TYPE_GROUP -> appendTo(root, itemsOf(gr.get(Office365TypeGroup.class, id), true));
                case OFFICE365_EXCHANGE_MAILBOX, OFFICE365_ONE_DRIVE, OFFICE365_SHARE_POINT, OFFICE365_TEAM -> {
                    // If the id no longer resolves, appendTo skips the null and the result is
                    // empty.
                    Identifiable item = InventoryUtils.get(gr, Office365Constants.TYPE.valueOf(type), id);
                    appendTo(root, Collections.singletonList(item));
                }
                default -> throw new FeatureNotSupportedException();
            }
            // Callers get an empty list rather than null.
            return root.getChildren() == null ? Collections.emptyList() : root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return Office365DiscoveryItem.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The cast assumes this collector is only given Office 365 discovery items.
            return (T) toDto((Office365DiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        Office365DiscoveryItemDto o365 = (Office365DiscoveryItemDto) discoveryItem;
        // Copies the credentials and the authentication type from the console DTO into the
        // inventory DTO before the shared fields are copied.
        dto.setTenantId(o365.getTenantId())
                .setClientId(o365.getClientId())
                .setClientSecret(o365.getClientSecret())
                .setUsername(o365.getUsername())
                .setPassword(o365.getPassword())
                .setType(o365.getAuthType());
        convertCommonData(o365, dto);
    }

    /**
     * The console's view of the item. Secrets are never sent: "$FAKE_PASSWORD$" stands for a
     * stored one.
     */
    private Office365DiscoveryItemDto toDto(Office365DiscoveryItem di) {
        // Read before the DTO is built, so the DTO holds the lock state at the moment it was
        // converted.
        boolean locked = lockService.isLocked(di);
        // An account whose creation is still pending counts as never discovered, and one with a
        // pending change counts as edited.
        Office365DiscoveryItemDto dto = (Office365DiscoveryItemDto) new Office365DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress());
        // Each count is a separate query over the objects that point to this account.
        dto.setTenantId(di.getTenantId())
                .setClientId(di.getClientId())
                .setAuthType(DtoHelperService.convertTo(ApiConstants.OFFICE365_AUTH_TYPE.class, di.getAuthType()))
                .setClientSecret(di.getClientSecret() == null || di.getClientSecret().isEmpty() ? null : "$FAKE_PASSWORD$")
                .setClientCertificateVid(di.getClientCertificateVid())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword() == null || di.getPassword().isEmpty() ? null : "$FAKE_PASSWORD$")
                .setDiscoveryServices(new ArrayList<>(DtoHelperService.convertTo(ApiConstants.OFFICE365_DISCOVERY_SERVICE.class, di.getDiscoveryServices())))
                .setEnabledMfa(di.isEnabledMfa())
                .setEnabledTeamsExportApi(di.isEnabledTeamsExportApi())
                .setMailboxCount(gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di))
                .setOneDriveCount(gr.getInstanceCount(OneDrive.class, null, "discoveryItem", di))
                .setSharePointCount(gr.getInstanceCount(SharePoint.class, null, "discoveryItem", di))
                .setTeamCount(gr.getInstanceCount(Team.class, null, "discoveryItem", di));
        // The alert fields stay unset when the account has no alert.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    @Override
    protected InventoryNode listChildren(final Long id, final String type, @N final Set<String> includeTypes, @N final Set<String> excludeTypes,
                                         @N final List<String> selectedItems, @N final List<DataFilterCriterion> additionalFilters) throws Exception {
        // Each case below assigns rootNode or throws, so it is always set when the method returns.
        InventoryNode rootNode;
        // Without a valid id, the children of a virtual root are every object of each requested
        // type, sorted by name.
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>());
            if (includeTypes != null) {
                // If includeTypes is null the virtual root stays empty; type names with no type
                // info or no class are skipped.
                for (String requestedType : includeTypes) {
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                    if (typeInfo == null || typeInfo.getClazz() == null) {
                        continue;
                    }
                    List<? extends Identifiable> items = gr.getAllSortedByName(typeInfo.getClazz());
                    // For sites, only top-level sites are kept. For example, a site and its
                    // subsite both in the list yield only the site.
                    appendTo(rootNode, typeInfo.getClazz() == SharePoint.class ? topLevelSites((List<SharePoint>) items) : items);
                }
            }
            return rootNode;
        }
        switch (Office365Constants.TYPE.valueOf(type)) {
            case OFFICE365_DISCOVERY_ITEM -> {
                Office365DiscoveryItem di = gr.get(Office365DiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>());
                List<Office365TypeGroup> topGroups = new ArrayList<>();
                // An account node shows only its top type groups, and sub-groups appear when their
                // parent group is expanded.
                for (Office365TypeGroup group : gr.getMultipleByAttribute(Office365TypeGroup.class, null, Office365TypeGroup.COLUMN_DI, di)) {
                    if (group.getParentTypeGroup() == null) {
                        topGroups.add(group);
                    }
                }
                appendTo(rootNode, topGroups);
            }
            case OFFICE365_TYPE_GROUP -> {
                Office365TypeGroup group = gr.get(Office365TypeGroup.class, id);
                rootNode = inventoryNodeService.createWithChildren(group, new ArrayList<>());
                // A type group shows its sub-groups first and then its own objects, without
                // descending into the sub-groups.
                appendTo(rootNode, gr.getMultipleByAttribute(Office365TypeGroup.class, null, Office365TypeGroup.COLUMN_PARENT, group));
                appendTo(rootNode, itemsOf(group, false));
            }
            case OFFICE365_SHARE_POINT -> {
                SharePoint site = gr.get(SharePoint.class, id);
                rootNode = inventoryNodeService.createWithChildren(site, new ArrayList<>());
                // Only the direct subsites of this site, so deeper subsites appear one level at a
                // time.
                appendTo(rootNode, gr.getMultipleByAttribute(SharePoint.class, null, SharePoint.COLUMN_PARENT_SITE, site));
            }
            case OFFICE365_TEAM -> {
                Team team = gr.get(Team.class, id);
                rootNode = inventoryNodeService.createWithChildren(team, new ArrayList<>());
                appendTo(rootNode, gr.getMultipleByAttribute(TeamChannel.class, null, "team", team));
            }
            // Groups and OneDrives are leaves here, and their nodes are returned with an empty
            // child list.
            case OFFICE365_GROUP -> rootNode = inventoryNodeService.createWithChildren(gr.get(Office365Group.class, id), new ArrayList<>());
            case OFFICE365_EXCHANGE_MAILBOX -> {
                ExchangeMailbox mailbox = gr.get(ExchangeMailbox.class, id);
                rootNode = inventoryNodeService.createWithChildren(mailbox, new ArrayList<>());
                // Mailbox children come from the folder service, so they are not read from gr
                // directly.
                appendTo(rootNode, exchangeFolderService.getByMailbox(mailbox, false));
            }
            case OFFICE365_EXCHANGE_FOLDER -> {
                ExchangeFolder folder = gr.get(ExchangeFolder.class, id);
                rootNode = inventoryNodeService.createWithChildren(folder, new ArrayList<>());
                appendTo(rootNode, exchangeFolderService.getByFolder(folder));
            }
            case OFFICE365_ONE_DRIVE -> rootNode = inventoryNodeService.createWithChildren(gr.get(OneDrive.class, id), new ArrayList<>());
            // Folders are the only Exchange level below the mailbox handled here, and any other
            // type is unsupported.
            default -> throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    /**
     * The whole tree: every account with its type groups and objects (top-level sites only). With
     * a filter, only the objects whose name contains it, with the nodes above them.
     */
    private List<InventoryNode> collectEnvironment(@N String filter) throws InventoryNodeFactoryException {
        // The context builds nodes under root, and getOrCreateNode is called once per entity, so
        // nothing is added twice.
        InventoryNode root = new InventoryNodeImpl().setChildren(new ArrayList<>());
        // An empty filter is treated like null.
        boolean filtered = filter != null && !filter.isEmpty();
        InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, filtered);
        // Without a filter, every account and type group gets a node first, so those with no
        // objects still appear. With a filter they are skipped here.
        if (!filtered) {
            for (Office365DiscoveryItem di : gr.getAllSortedByName(Office365DiscoveryItem.class)) {
                context.getOrCreateNode(di);
            }
            for (Office365TypeGroup group : gr.getAllSortedByName(Office365TypeGroup.class)) {
                context.getOrCreateNode(group);
            }
        }
        // Items are gathered in the order mailboxes, drives, top-level sites, teams, and sorting
        // is left to sortContainerNodes.
        List<Identifiable> items = new ArrayList<>();
        items.addAll(load(ExchangeMailbox.class, filter));
        items.addAll(load(OneDrive.class, filter));
        items.addAll(topLevelSites(load(SharePoint.class, filter)));
        items.addAll(load(Team.class, filter));
        for (Identifiable item : items) {
            context.getOrCreateNode(item);
        }
        // Sorting runs after all nodes exist, because containers gain children in any order while
        // items are added.
        context.sortContainerNodes(root.getChildren());
        return root.getChildren();
    }

    private <T extends Identifiable> List<T> load(Class<T> clazz, @N String filter) {
        // A filter uses a partial-name search, and no filter loads the whole type sorted by name.
        return filter != null && !filter.isEmpty() ? gr.searchByPartialName(clazz, filter) : gr.getSortedByName(clazz);
    }

    /**
     * The objects in the type group; for the top groups (Mailboxes, OneDrive, Sites) with
     * recursive set, also those of its sub-groups.
     */
    private List<Identifiable> itemsOf(Office365TypeGroup group, boolean recursive) {
        // Objects are gathered in the order mailboxes, drives, top-level sites, teams, and the
        // objects of sub-groups follow.
        List<Identifiable> items = new ArrayList<>();
        items.addAll(gr.getMultipleByAttribute(ExchangeMailbox.class, null, ExchangeMailbox.COLUMN_TYPE_GROUP, group));
        items.addAll(gr.getMultipleByAttribute(OneDrive.class, null, OneDrive.COLUMN_TYPE_GROUP, group));
        items.addAll(topLevelSites(gr.getMultipleByAttribute(SharePoint.class, null, SharePoint.COLUMN_TYPE_GROUP, group)));
        items.addAll(gr.getMultipleByAttribute(Team.class, null, "office365TypeGroup", group));
        if (recursive) {
            // Depth first: each child group's objects, and those of its own children, follow the
            // parent group's objects.
            for (Office365TypeGroup child : gr.getMultipleByAttribute(Office365TypeGroup.class, null, Office365TypeGroup.COLUMN_PARENT, group)) {
                items.addAll(itemsOf(child, true));
            }
        }
        return items;
    }

    /**
     * Keeps sites that have no top-level site, in their input order, so an empty list gives an
     * empty list.
     */
    private static List<SharePoint> topLevelSites(List<SharePoint> sites) {
        List<SharePoint> result = new ArrayList<>();
        for (SharePoint site : sites) {
            if (site.getTopLevelSite() == null) {
                result.add(site);
            }
        }
        return result;
    }

    /**
     * Null items are dropped, so lookups that found nothing add no node.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            if (item != null) {
                node.addChild(inventoryNodeService.create(item));
            }
        }
    }
}
