/*
 * Exposes Office 365 discovery behind one Spring service: each public method hands its work to an
 * injected operation object and rewraps failures, mostly as Office365DiscoveryServiceException.
 * Refreshing one discovery item or all of them can run inline or be queued on the task executor;
 * when queued, the outcome goes back through the request's success or failure callback and is not
 * thrown. Per-object refreshes (mailbox, OneDrive, SharePoint, team) run the matching operation
 * and then return the entity as reattached through the generic resolver `gr`. The same resolver
 * backs the support-information report and the certificate-removal check, while the DAO supplies
 * the count used by isConfigured.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.dao.Office365DiscoveryDao;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshExchangeFoldersOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshExchangeMailboxOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshOneDriveOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshSharePointOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshTeamOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service providing logic to create Office 365 discovery items
 * and to remove it and all related data from the system
 *
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Office365DiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Generic resolver shared by most methods here: it reattaches refreshed entities, runs the
     * read block for support info, counts child objects and looks up items by certificate.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private  RefreshExchangeMailboxOperation refreshExchangeMailboxOperation;

    @Autowired
    private RefreshExchangeFoldersOperation refreshExchangeFoldersOperation;

    @Autowired
    private  RefreshOneDriveOperation refreshOneDriveOperation;

    @Autowired
    private  RefreshSharePointOperation refreshSharePointOperation;

    @Autowired
    private Office365DiscoveryDao office365DiscoveryDao;

    @Autowired
    private RefreshTeamOperation refreshTeamOperation;

    /**
     * Reports configured when the DAO counts at least one discovered item; a count of zero gives
     * false.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Creates Office 365 discovery item
     * @return Office 365 Discovery Item
     * @throws Office365DiscoveryServiceException
     */
    public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        // Catches Throwable, not just Exception, so even Errors from the operation reach callers
        // only as Office365DiscoveryServiceException.
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Same delegation and wrapping as create, but calls the update path of the same operation.
     */
    public Office365DiscoveryItem update(UpdateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Hands the item to the manage operation's rollback; any Throwable it raises is wrapped in the
     * service exception.
     */
    public void rollback(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped: the remove operation already throws HypervisorDiscoveryServiceException, so its
     * check result and errors pass straight through.
     */
    public OperationCheckResponse canRemove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Runs the removal directly without calling canRemove first; its exceptions propagate
     * unchanged.
     */
    public void remove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Passes the reason through to the refresh-all operation with no try block, so its exceptions
     * are not rewrapped here.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Office365DiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // In async mode the closure catches every Throwable and reports it through
                // request.failure, so the outer catch only sees errors from queuing itself, and
                // this method returns before the refresh has run.
                enqueue("office365.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // Inline path: failures go through the outer catch as a thrown exception, and
                // neither request.success nor request.failure is called.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public ExchangeMailbox refresh(ExchangeMailbox exchangeMailbox, StopListener stopListener) throws Office365DiscoveryServiceException {
        try {
            refreshExchangeMailboxOperation.run(new RefreshExchangeMailboxRequest(exchangeMailbox, stopListener));
            // a user mailbox found again gets its mail folders recorded
            ExchangeMailbox refreshed = gr.reattach(exchangeMailbox);
            if (refreshed.getOwnerType() == Office365Constants.OWNER_TYPE.USER && refreshed.getCondition() == Hierarchical.CONDITION.NORMAL) {
                refreshExchangeFoldersOperation.run(refreshed);
            }
            // Reattached a second time after the folder step instead of returning `refreshed`;
            // this catch takes Exception only, so Errors escape unwrapped, unlike create.
            return gr.reattach(exchangeMailbox);
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    public OneDrive refresh(OneDrive oneDrive, StopListener stopListener) throws Office365DiscoveryServiceException {
        try {
            refreshOneDriveOperation.run(new RefreshOneDriveRequest(oneDrive, stopListener));
            return gr.reattach(oneDrive);
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    public SharePoint refresh(SharePoint sharePoint, StopListener stopListener) throws Office365DiscoveryServiceException {
        try {
            refreshSharePointOperation.run(new RefreshSharePointRequest(sharePoint, stopListener));
            return gr.reattach(sharePoint);
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    public Team refresh(Team team, StopListener stopListener) throws Office365DiscoveryServiceException {
        try {
            // The team request gets a fresh empty map on every call, so nothing carries over
            // between refreshes.
            refreshTeamOperation.run(new RefreshTeamRequest(team, new HashMap<>(), stopListener));
            return gr.reattach(team);
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    /**
     * Same inline or queued pattern as the single-item refresh, with its own localized task name;
     * queued failures reach request.failure and are not thrown.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("office365.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws Office365DiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // The whole report is built inside gr.read; with no discovery items the response gets
            // an empty host list.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                List<Office365DiscoveryItem> allDi = gr.getAll(Office365DiscoveryItem.class);
                for (Office365DiscoveryItem di : allDi) {
                    // Items whose creation is still pending are left out of the report entirely.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        continue;
                    }
                    // Child count per item is mailboxes plus OneDrives plus SharePoint sites
                    // linked through the "discoveryItem" attribute; teams are not counted, e.g. 3
                    // mailboxes, 2 OneDrives and 1 site give a vmCount of 6.
                    int itemCount = gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di)
                            + gr.getInstanceCount(OneDrive.class, null, "discoveryItem", di)
                            + gr.getInstanceCount(SharePoint.class, null, "discoveryItem", di);

                    HostInfo diInfo = new HostInfo();
                    // Hardware version and socket count are fixed at empty string and zero; only
                    // the child count varies per item.
                    diInfo.setHwVersion("")
                            .setSocketCount(0)
                            .setVmCount(itemCount);
                    hostInfoList.add(diInfo);
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    /**
     * The certificate is turned into its vid, and every item referencing it blocks removal; the
     * blockers are returned and removal is allowed only when the list is empty.
     */
    public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        try {
            List<Office365DiscoveryItem> blockedDis = getByClientCertificateVid(InventoryTypeService.toVid(certificate));
            return new OperationCheckResponse(blockedDis, null, blockedDis.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public List<Office365DiscoveryItem> getByClientCertificateVid(String clientCertificateVid) {
        // Disjunction: an item matches when either its current or its previous client certificate
        // vid equals the argument, so an item still holding a replaced certificate also blocks.
        return gr.getMultipleByAttribute(Office365DiscoveryItem.class, Restriction.useDisjunction(), "clientCertificateVid", clientCertificateVid,
                "clientCertificateVidPrevious", clientCertificateVid);
    }

    @Override
    public long getBackupCount() {
        try {
            // Counts backups of the Office 365 type; any Exception is rethrown as an unchecked
            // RuntimeException.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.OFFICE365);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return office365DiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        // Always zero; no replica count is kept for Office 365.
        return 0;
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is the localized text for the key, and the task is queued with the account
        // info from BasicAccountInfo.create().
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
