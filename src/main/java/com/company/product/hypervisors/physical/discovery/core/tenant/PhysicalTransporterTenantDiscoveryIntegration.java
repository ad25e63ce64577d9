/*
 * Handles the physical-machine part of copying transporter hosts from a master to a local tenant,
 * and assigns a physical machine's transporter to a tenant. cloneExtraInfo and updateExtraInfo
 * both copy the master's deployment info through updatePhysicalDeploymentInfo, which stores a
 * placeholder machine holding only the master tenant vid. updateEntityRelationship expects that
 * placeholder: running as system for the given tenant, it swaps it for the local machine with the
 * same vid, or drops deployment info that was never saved when no such machine exists.
 * assignPhysicalTransportersToTenant goes from machine to deployment info to transporter host and
 * sends a one-transporter assignment request.
 */
package com.company.product.hypervisors.physical.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.PHYSICAL;
    }

    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {
        if (master.getPhysicalDeploymentInfo() != null) {
            // The copy is built in a fresh object first, so nothing is attached to the local host
            // until the copy is known to be usable.
            PhysicalDeploymentInfo physicalDeploymentInfoLocal = new PhysicalDeploymentInfo();

            updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), physicalDeploymentInfoLocal);

            // A null master tenant vid means the master info had no machine, so the local host is
            // left without deployment info.
            if (physicalDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setPhysicalDeploymentInfo(physicalDeploymentInfoLocal);
            }
        }
    }

    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {
        if (master.getPhysicalDeploymentInfo() != null) {
            // As in cloneExtraInfo, the new info is dropped again if the copy leaves its master
            // tenant vid null, so no empty record stays attached.
            if (local.getPhysicalDeploymentInfo() == null) {
                local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo());
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());

                if (local.getPhysicalDeploymentInfo().getMasterTenantVid() == null) {
                    local.setPhysicalDeploymentInfo(null);
                }
            } else {
                // Existing info is updated in place; if the master has lost its machine, this can
                // clear the master tenant vid while the info stays attached.
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
            }
        }
    }

    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {

        if (local.getPhysicalDeploymentInfo() != null) {
            // The lookup runs through runAsSystem for the given tenant uuid; the closure returns
            // null because its result is not used.
            new RunAsClosure() {

                @Override
                public <T> T execute() {
                    // The placeholder set in updatePhysicalDeploymentInfo carries only this vid;
                    // without it there is nothing to match on.
                    if (local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() != null) {

                        PhysicalMachine pmLocal = gr.getSingleByAttribute(PhysicalMachine.class, null, "masterTenantVid", local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() );
                        // When a match exists it replaces the placeholder; persisted info with no
                        // match keeps the placeholder.
                        if (pmLocal != null) {
                            local.getPhysicalDeploymentInfo().setPhysicalMachine(pmLocal);
                        } else if (local.getPhysicalDeploymentInfo().getId() == null) {
                            /*
                            not persisted yet and the machine is unknown locally.
                             */
                            local.setPhysicalDeploymentInfo(null);
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }
    }

    /**
     * Example: a master info with a machine gives the local info a new PhysicalMachine holding
     * only that machine's vid, and sets the local master tenant vid to the master info's own vid.
     * A master info without a machine only clears the local vid and leaves any earlier machine
     * reference in place.
     */
    private void updatePhysicalDeploymentInfo(PhysicalDeploymentInfo master, PhysicalDeploymentInfo local) {
        /*
        A persisted local record without a master tenant vid
        is left unchanged.
         */
        if (local.getId() == null || local.getMasterTenantVid() != null) {

            if (master.getPhysicalMachine() != null) {
                local.setPhysicalMachine(new PhysicalMachine().setMasterTenantVid(InventoryTypeService.toVid(master.getPhysicalMachine())));
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }

    protected void assignPhysicalTransportersToTenant(Tenant tenant, PhysicalMachine pm) throws Exception {

        PhysicalDeploymentInfo pdi = gr.getSingleByAttribute(PhysicalDeploymentInfo.class, null, "physicalMachine", pm);
        // A machine with no deployment info has no transporter to assign, so nothing is sent.
        if(pdi == null) {
            return;
        }
        TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "physicalDeploymentInfo", pdi);

        // Any transporter type other than PHYSICAL is reported as UNIVERSAL in the DTO.
        TransporterHostDto dto =
            new TransporterHostDto()
                .setId(th.getId())
                .setVid(InventoryTypeService.toVid(th))
                .setType(th.getType().equals(TransporterHost.TYPE.PHYSICAL) ? TransporterHostDto.TYPE.PHYSICAL : TransporterHostDto.TYPE.UNIVERSAL);

        // The request carries exactly this one transporter and an empty list of repository IDs to
        // unassign.
        AssignTransporterTenantRequest request = new AssignTransporterTenantRequest()
            .setTenant(tenant)
            .setTransporters(new ArrayList<TransporterHostDto>(){{
                add(dto);
            }})
            .setUnassignedRepositoryIDs(Collections.emptyList());

        AssignTransportersResponse tranRes = tenantTransporterDiscoverService.assignTransporters(request);

        // Only the unassignment failures from the response are turned into events for the tenant;
        // nothing else in the response is read.
        if(tranRes.hasError()) {
            tenantTransporterDiscoverService.generateEventsForTransporterIssues(tranRes.getTransporterUnassignedFailed(), tenant);
        }
    }
}
