package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.ClusterIoFilterInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This keeps tenant copies of master-tenant VMware inventory and real-time replication
 * transporters in step. Tenant objects point back to their master object through the
 * masterTenantVid attribute.
 */
@Service
public class RealtimeReplicationJobService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private TransporterService transporterService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private IOFilterService ioFilterService;

    public void refreshTransporterToUpdatePreSharedKey(final TransporterHost tran) throws TransporterServiceException {
        // Discovery is synchronous, upgrades outdated transporters, and is asked to skip rather
        // than wait when its lock is taken.
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(tran).
                setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
        discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
        transporterService.discover(discoverRequest);
    }

    /**
     * The master host is read as master system and cloned with its master vid. updateEsxHost then
     * switches to the tenant to save it.
     */
    public void createHostWhenMissing(final String hostMasterVid, final String tenantUuid) throws Exception {
        new RunAsClosure() {
            public <T> T execute() throws Exception {
                Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);
                EsxHost esxHost = esxHostMaster.cloneInstance(hostMasterVid);
                updateEsxHost(esxHost, tenantUuid);
                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * This copies a master host into the tenant given by tenantUuid, resolving each linked object
     * to the tenant object whose masterTenantVid is the master object's vid.
     */
    private EsxHost updateEsxHost(final EsxHost esxHost, String tenantUuid) throws Exception {
        String masterTenantVid = esxHost.getMasterTenantVid();

        EsxHost esxHostMaster = (EsxHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                // Both collections are loaded inside the read closure so they can still be mapped
                // to vids after the closure returns.
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });

        // These are the master vids of the host's datastores and networks. When the master
        // collection is null or empty, the tenant host's datastores and networks are left
        // unchanged rather than cleared.
        List datastoreMasterVids = esxHostMaster.getDatastores() != null ? esxHostMaster.getDatastores().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
        List networkMasterVids = esxHostMaster.getNetworks() != null ? esxHostMaster.getNetworks().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
        // This single criterion (masterTenantVid IN values) is reused for every lookup below. Its
        // values are overwritten before each query, so the datastore and network queries must stay
        // sequential. Tenant objects whose master vid has no match simply drop out of the
        // resulting list.
        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);
        // An already persisted tenant host only gets its master fields, datastores and networks
        // refreshed. Its virtual center, datacenter, cluster and folder are not re-resolved on
        // this path.
        if(esxHost.getId() != null) {
            return (EsxHost) new RunAsClosure() {
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)){
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)){
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }
                    return (T) gr.save(esxHost);
                }
            }.runAsSystem(tenantUuid);
        }

        // Parent vids are taken from the master objects in the caller's context, before switching
        // to the tenant. In the tenant they are matched through masterTenantVid.
        final String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getFolder())) : null;
        final String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getVirtualCenter())) : null;
        return (EsxHost) new RunAsClosure() {
            public <T> T execute() throws Exception {
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    esxHost.setVirtualCenter(vc);
                }
                // The datacenter is the only parent created on demand. A missing virtual center,
                // cluster or folder ends up as null instead.
                if (dataCenterVidMaster != null) {
                    Datacenter datacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid", dataCenterVidMaster);
                    if (datacenter == null) {
                        datacenter = createDatacenterWhenMissing(dataCenterVidMaster, tenantUuid);
                    }
                    esxHost.setDatacenter(datacenter);
                }
                if (clusterVidMaster != null) {
                    Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);
                    esxHost.setCluster(cluster);
                    if (cluster == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    // The esxHost might have been a part of a cluster in the master tenant, but it's not anymore. Make sure to set null into cluster
                    // value here, or nothing will get updated.
                    esxHost.setCluster(null);
                }
                // Unlike the cluster, the folder is left as it is when the master host has no
                // folder.
                if (folderVidMaster != null) {
                    Folder folder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    esxHost.setFolder(folder);
                    if (folder == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)){
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)){
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }

                return (T) gr.save(esxHost);
            }
        }.runAsSystem(tenantUuid);
    }

    //save datacenter object in local tenant from same datacenter vid in master tenant
    private Datacenter createDatacenterWhenMissing(final String datacenterMasterVid, final String tenantUuid) throws Exception {
        // The master datacenter is read as master system. updateDataCenter switches to the tenant
        // for the save.
        return new RunAsClosure<Datacenter>() {
            public <T> T execute() throws Exception {
                Long datacenterId = InventoryTypeService.getIdFromVid(datacenterMasterVid);
                Datacenter datacenterMaster = gr.get(Datacenter.class, datacenterId);
                Datacenter datacenter = datacenterMaster.cloneInstance(datacenterMasterVid);
                Datacenter dcTenant = updateDataCenter(datacenter, tenantUuid);
                return (T) dcTenant;
            }
        }.runAsMasterSystem();
    }


    /**
     * An existing tenant datacenter only takes the master's fields through saveItem. A new one
     * first gets its discovery item, virtual center and folder resolved in the tenant. Only a
     * missing folder is warned about.
     */
    private Datacenter updateDataCenter(Datacenter item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        Datacenter dataCenterMaster = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        if (item.getId() != null) {
            return this.saveItem(item, dataCenterMaster, tenantUuid);
        }
        final String discoverItemVidMaster = dataCenterMaster.getDiscoveryItem() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getDiscoveryItem())) : null;
        final String vcVidMaster = dataCenterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getVirtualCenter())) : null;
        final String folderVidMaster = dataCenterMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getFolder())) : null;
        Datacenter datacenter = new RunAsClosure<Datacenter>() {
            public <T> T execute() {
                if (discoverItemVidMaster != null) {
                    VmwareDiscoveryItem parentItem = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid", discoverItemVidMaster);
                    item.setDiscoveryItem(parentItem);
                }
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    item.setVirtualCenter(vc);
                }
                if (folderVidMaster != null) {
                    Folder folder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    item.setFolder(folder);
                    if (folder == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", Datacenter.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }

                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);

        return datacenter;
    }

    /**
     * This copies the master item's fields onto the tenant item and saves it within the tenant
     * given by tenantUuid.
     */
    protected <T extends CanAssignToTenant> T saveItem(final T item, final Identifiable masterItem, String tenantUuid) throws Exception {
        return new RunAsClosure<T>() {
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * This only runs in the master tenant with multitenancy on. For each tenant that uses the
     * host's cluster, it ensures a tenant host, an IO filter daemon record and a tenant
     * transporter, then rebuilds the tenant's transporter list. The try wraps the whole loop, so
     * an exception in one tenant is logged and the remaining tenants are not processed.
     */
    public void handleAddTransporterIoFilterInLocalTenant(final EsxHost esxHost, final TransporterHost transporterHost, final ClusterIoFilterInfo ioFilterInfo) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) return;
        if (!MultitenancyInfoService.isMasterTenant()) return;
        try {
            Cluster cluster = gr.reattach(esxHost.getCluster());
            List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(cluster);

            for (Tenant tenant : tenants) {
                final String tenantUuid = tenant.getUuid();
                final String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);
                alerter.l7info("service.realtime.replication.setting.up.start.handle.tenant.transporter", tenantUuid, esxHost.getHostname(), cluster.getName(), masterTransporterHostVid);
                new RunAsClosure<TransporterHost>() {
                    public <T> T execute() throws Exception {
                        /* - Transporter masterTenantVid = replication transporter vid in master.
                           - VmwareIoFilterDaemonInfo:
                               + link to host in UI: from esxHost in master host vid, find same host in local/tenant uuid
                               + link to transporter in UI: from a local tenant transporter (just add)*/
                        TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);

                        VmwareIoFilterDaemonInfo ioFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
                        EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", InventoryTypeService.toVid(esxHost));
                        Cluster clusterLocal = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", InventoryTypeService.toVid(cluster));

                        if (esxHostLocal != null) {
                            // An existing daemon record for the tenant host is reused, so repeated
                            // calls do not add a second record for the same host.
                            VmwareIoFilterDaemonInfo vmwareIoFilterExitsLocal = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHostLocal);

                            /*create a tenant VmwareIoFilterDaemonInfo daemon in tenant*/
                            if (vmwareIoFilterExitsLocal == null) {
                                ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                                alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());

                            } else {
                                alerter.l7info("service.realtime.replication.setting.up.nothing.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                ioFilterDaemonInfoLocal = vmwareIoFilterExitsLocal;
                            }
                        } else {
                            // createHostWhenMissing returns nothing, so the new tenant host is
                            // read back through its master vid.
                            String masterTenantVid = InventoryTypeService.toVid(esxHost);
                            createHostWhenMissing(masterTenantVid, tenantUuid);
                            esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterTenantVid);
                            ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                            ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                            ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                            ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                            alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilter.daemon", tenantUuid, esxHostLocal.getHostname());
                        }
                        // A tenant transporter is created only when none links to the master
                        // transporter vid. The new one is tied to the master vid and the daemon
                        // record here, and persisted by the save below.
                        if (finalTranLocal == null) {
                            EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHostLocal, finalTranLocal);
                            finalTranLocal = response.getTransporterHost();
                            alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.tenant", tenantUuid, finalTranLocal.getHost());
                            finalTranLocal.setMasterTenantVid(masterTransporterHostVid);
                            finalTranLocal.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfoLocal);
                        }

                        /*update version in tenant after complete setup*/
                        finalTranLocal.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
                        // This save runs for both new and existing tenant transporters, so the
                        // version is updated either way.
                        gr.save(finalTranLocal);
                        alerter.l7info("service.realtime.replication.setting.up.finished.handle.tenant.transporter", tenantUuid, finalTranLocal.getHost());
                        return null;
                    }
                }.runAsSystem(tenantUuid);

                //reset list transporter reference to tenant object
                List ids = new RunAsClosure<List>() {
                    // This runs in the tenant context. It maps every assigned tenant transporter
                    // back to the id of its master transporter.
                    public <T> T execute() {
                        List<TransporterHost> all = gr.getAll(TransporterHost.class);
                        return (T) all.stream().filter(t -> MultiTenantUtils.isAssignedTransporter(t)).map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
                    }
                }.runAsSystem(tenant.getUuid());

                alerter.l7info("services.mt.assigned.transporter.save.reference.setup.rtr", tenant.getUuid(), ids);
                // The tenant's transporter references are replaced wholesale with the master
                // transporters found above, and are loaded in the caller's context.
                tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));
                gr.save(tenant);
            }
        } catch (Exception e) {
             alerter.error(e);
        }
    }


}
