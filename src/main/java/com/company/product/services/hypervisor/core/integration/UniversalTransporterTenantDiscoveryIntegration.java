/*
 * Copies a master-tenant transporter host's Hyper-V and physical deployment info onto its
 * tenant-local copy, as the UNIVERSAL transporter tenant integration. cloneExtraInfo builds new
 * local info objects, and updateExtraInfo refreshes or creates them. Both go through two private
 * helpers that replace each referenced host or machine with a placeholder holding only its
 * masterTenantVid. updateEntityRelationship then runs as system in the given tenant and swaps
 * those placeholders for the tenant's own entities with matching masterTenantVid. It drops an info
 * that was never saved when no match exists.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class UniversalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.UNIVERSAL;
    }

    /**
     * A new info object has a null id, so the helper always fills it. It is attached only when the
     * helper set a masterTenantVid. Example: if master Hyper-V info has null getHypervHosts(), the
     * helper sets masterTenantVid to null and local gets no Hyper-V info.
     */
    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {
        if (master.getHypervDeploymentInfo() != null) {
            HypervDeploymentInfo hypervDeploymentInfoLocal = new HypervDeploymentInfo();
            updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), hypervDeploymentInfoLocal);
            if (hypervDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setHypervDeploymentInfo(hypervDeploymentInfoLocal);
            }
        }
        if(master.getPhysicalDeploymentInfo() != null) {
            PhysicalDeploymentInfo physicalDeploymentInfoLocal = new PhysicalDeploymentInfo();
            updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), physicalDeploymentInfoLocal);
            if (physicalDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setPhysicalDeploymentInfo(physicalDeploymentInfoLocal);
            }
        }
    }

    /**
     * When master info is null, local info is left unchanged. When local has none, it is created
     * and filled, then removed if no masterTenantVid was set. When local already has one, the
     * helper updates it in place, but only if it is unsaved or carries a masterTenantVid.
     */
    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {
        if (master.getHypervDeploymentInfo() != null) {
            if (local.getHypervDeploymentInfo() == null) {
                local.setHypervDeploymentInfo(new HypervDeploymentInfo());
                updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), local.getHypervDeploymentInfo());
                // Drops the just-created info when master had no hosts, so no empty tenant-only
                // Hyper-V info is left behind.
                if (local.getHypervDeploymentInfo().getMasterTenantVid() == null) {
                    local.setHypervDeploymentInfo(null);
                }
            } else {
                // An existing info object is kept even if the helper clears its masterTenantVid,
                // because it may already be saved in the tenant.
                updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), local.getHypervDeploymentInfo());
            }
        }

        if (master.getPhysicalDeploymentInfo() != null) {
            if (local.getPhysicalDeploymentInfo() == null) {
                local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo());
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
                if (local.getPhysicalDeploymentInfo().getMasterTenantVid() == null) {
                    local.setPhysicalDeploymentInfo(null);
                }
            } else {
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
            }
        }
    }

    /**
     * Runs after the deployment info holds masterTenantVid placeholders. Each lookup runs through
     * runAsSystem for tenantUuid, so matches are searched as system in that tenant.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {

        if (local.getHypervDeploymentInfo() != null) {
            List<HypervHost> tempHosts = local.getHypervDeploymentInfo().getHypervHosts();
            if (CollectionUtils.isNotEmpty(tempHosts)) {
                // Hosts without a masterTenantVid are skipped. The query below uses only vids that
                // are actually present.
                List<String> hostVids = tempHosts
                        .stream()
                        .filter(h -> h.getMasterTenantVid() != null)
                        .map(HypervHost::getMasterTenantVid)
                        .collect(Collectors.toList());
                // With no vids to match, no query is made and the placeholder list stays as it is.
                if (CollectionUtils.isNotEmpty(hostVids)) {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, hostVids));
                            List<HypervHost> list = gr.getList(HypervHost.class, filter).getList();
                            if (CollectionUtils.isNotEmpty(list)) {
                                // The found entities replace the whole list, so a placeholder with
                                // no match disappears. Example: three placeholder vids with two
                                // tenant matches leave a list of two hosts.
                                local.getHypervDeploymentInfo().setHypervHosts(list);
                            } else if (local.getHypervDeploymentInfo().getId() == null) {
                                local.setHypervDeploymentInfo(null);
                            }
                            return null;
                        }
                    }.runAsSystem(tenantUuid);
                }
            }
        }

        if (local.getPhysicalDeploymentInfo() != null) {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Only a machine placeholder with a masterTenantVid is looked up. Otherwise
                    // the physical info is left untouched.
                    if (local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() != null) {
                        PhysicalMachine pmLocal = gr.getSingleByAttribute(PhysicalMachine.class, null, "masterTenantVid", local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid());
                        if (pmLocal != null) {
                            local.getPhysicalDeploymentInfo().setPhysicalMachine(pmLocal);
                        } else if (local.getPhysicalDeploymentInfo().getId() == null) {
                            // Same rule as Hyper-V: unsaved info with no matching tenant machine
                            // is removed, and saved info is kept.
                            local.setPhysicalDeploymentInfo(null);
                        }
                    }

                    return null;
                }
            }.runAsSystem(tenantUuid);
        }
    }

    /**
     * Master hosts are read inside the closure given to readAndReturnInNew. The master info is
     * reloaded by id and its hosts are reattached before each is mapped to a new HypervHost
     * carrying only that host's vid.
     */
    private void updateHypervDeploymentInfo(HypervDeploymentInfo master, HypervDeploymentInfo local) throws Exception {

        // Update HypervDeploymentInfo when there is no saved info in local tenant or saved with master tenant id (said that local tenant info already exists and was updated from master tenant)
        if (local.getId() == null || local.getMasterTenantVid() != null) {
            // A null host list counts as "no link" and clears masterTenantVid, which makes callers
            // discard a new info. An empty but non-null list still sets the vid, with no hosts.
            if (master.getHypervHosts() != null) {
                List<HypervHost> hypervHostsLocal = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        HypervDeploymentInfo reloadedMaster = gr.get(HypervDeploymentInfo.class, master.getId());
                        List<HypervHost> hypervHostsMaster = gr.reattach(reloadedMaster.getHypervHosts());
                        return (T) hypervHostsMaster
                                .stream()
                                .map((item) -> new HypervHost().setMasterTenantVid(InventoryTypeService.toVid(item)))
                                .collect(Collectors.toList());
                    }
                });

                local.setHypervHosts(hypervHostsLocal);
                // Setting this vid is what cloneExtraInfo and updateExtraInfo check to decide
                // whether the local info is kept.
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }

    /**
     * Same rule as the Hyper-V helper, but nothing is reloaded: the single machine is turned into
     * a placeholder holding only its vid, taken straight from the given master object.
     */
    private void updatePhysicalDeploymentInfo(PhysicalDeploymentInfo master, PhysicalDeploymentInfo local) {
        // Update PhysicalDeploymentInfo when there is no saved info in local tenant or saved with master tenant id (said that local tenant info already exists and was updated from master tenant)
        if (local.getId() == null || local.getMasterTenantVid() != null) {
            if (master.getPhysicalMachine() != null) {
                local.setPhysicalMachine(new PhysicalMachine().setMasterTenantVid(InventoryTypeService.toVid(master.getPhysicalMachine())));
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }
}
