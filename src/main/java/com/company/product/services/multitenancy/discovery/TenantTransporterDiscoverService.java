/*
 * Assigns a set of master transporter hosts to a tenant and keeps their public address in step.
 * assignTransporters first stores any changed public IP or port on the master hosts. It then asks
 * each hypervisor transporter integration to assign the hosts of its type, collecting one per-type
 * response. Next it reads, as system for the tenant, which hosts are assigned and stores that set
 * on the tenant. Address edits on hosts left unassigned are rolled back, while assigned hosts push
 * their new address to their tenants through doUpdateLocalTransporters.
 * generateEventsForTransporterIssues raises an alarm for hosts that failed.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorTransporterTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.core.event.TenantTranAssignedFailedAlarm;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantTransporterDiscoverService  {

    /**
     * Resolver used for every entity read, reattach and save in this service.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Used for progress logging, error logging and alarms throughout this service.
     */
    @Autowired @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    /**
     * Any failure outside the per-integration loop is logged and rethrown wrapped in
     * HypervisorDiscoveryServiceException. A failure of one integration only marks that type's
     * response as critical, and the loop goes on with the next type.
     */
    public AssignTransportersResponse assignTransporters(AssignTransporterTenantRequest request) throws HypervisorDiscoveryServiceException {
        try {
            AssignTransportersResponse res = new AssignTransportersResponse();
            // The tenant is reattached so its transporter host set can be replaced and saved at
            // the end.
            Tenant tenant = gr.reattach(request.getTenant());

            List<TransporterHostDto> transporters = request.getTransporters();
            List<Long> transporterId = transporters.stream().map(TransporterHostDto::getId).collect(Collectors.toList());
            List<TransporterHost> masterThs = gr.get(TransporterHost.class, transporterId);

            // master hosts whose public IP or port differs from the requested one
            List<TransporterHost> needUpdatePublicIp = new ArrayList<>();

            // Each master host is matched to the requested DTO with the same id whose public IP
            // and port differ; a host with no such DTO is left alone. For example, if host 5 is
            // stored with one address and the request carries another for id 5, host 5 takes the
            // new address and joins needUpdatePublicIp.
            for (TransporterHost th : masterThs){
                TransporterHostDto needUpdateTh = transporters.stream()
                        .filter(i -> i.getId()==th.getId() && !th.samePublicIpAndPort(i.getPublicIp(), i.getPublicPort()))
                        .findFirst().orElse(null);

                if (needUpdateTh!=null) {
                    th.setPublicIp(needUpdateTh.getPublicIp());
                    th.setPublicPort(needUpdateTh.getPublicPort());
                    needUpdatePublicIp.add(th);
                }
            }
            // Saved before the integrations run; hosts later found unassigned have this edit
            // rolled back and are saved again below.
            if (!needUpdatePublicIp.isEmpty()) {
                gr.save(needUpdatePublicIp);
            }

            if (transporters != null) {
                Collection<HypervisorTransporterTenantDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).getIntegrations();

                alerter.l7info("services.mt.assigned.transporter.start", tenant.getUuid());
                for (HypervisorTransporterTenantDiscoveryIntegration integration : integrations) {
                    try {
                        // Only the vids of requested hosts whose type equals the integration's
                        // type are sent, so each integration sees just its own hosts. An
                        // integration with no matching host is still called, with an empty list.
                        List<String> collect = transporters
                                .stream()
                                .filter(t1 -> integration.getType().equals(t1.getType()))
                                .map(TransporterHostDto::getVid)
                                .collect(Collectors.toList());

                        TransporterTenantDiscoveryRequest assignRequest = new TransporterTenantDiscoveryRequest()
                                .setTenantUuid(tenant.getUuid())
                                .setTransMasterVid(collect)
                                .setUnassignedRepositoryIDs(request.getUnassignedRepositoryIDs());
                        AssignTransportersPerTypeResponse subResponse = integration.assignTransporterToLocalTenant(assignRequest);

                        res.addResponse(integration.getType(), subResponse);
                    }
                    catch (Throwable t) {
                        // The exception itself is dropped; only the critical flag records that
                        // this type failed.
                        res.addResponse(integration.getType(), new AssignTransportersPerTypeResponse().setHasCriticalError(true));
                    }
                }

                // Runs as system for the tenant's UUID to list every transporter host, keep those
                // MultiTenantUtils counts as assigned and map each master tenant vid to an id.
                // These ids become the tenant's whole transporter host set below.
                List ids = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        List<TransporterHost> all = gr.getAll(TransporterHost.class);
                        return (T) all.stream()
                                .filter(MultiTenantUtils::isAssignedTransporter)
                                .map(t1 -> InventoryTypeService.getIdFromVid(t1.getMasterTenantVid()))
                                .collect(Collectors.toList());
                    }
                }.runAsSystem(tenant.getUuid());

                alerter.l7info("services.mt.assigned.transporter.save.reference", tenant.getUuid(), ids);
                tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));


                // Splits the edited hosts on the assigned ids. If the request changed the address
                // of hosts 5 and 7 and ids holds only 5, host 7's edit is rolled back and saved,
                // while host 5's new address is sent to its tenants with a refresh alarm.
                if (!needUpdatePublicIp.isEmpty()) {
                    // unassigned hosts get their public IP change rolled back, assigned ones propagate it to the tenants
                    List<TransporterHost> rollbackThs = needUpdatePublicIp.stream().filter(i -> !ids.contains(i.getId())).map(TransporterHost::rollbackEditChanges).collect(Collectors.toList());
                    gr.save(rollbackThs);

                    List<TransporterHost> updateIpThs = needUpdatePublicIp.stream().filter(i -> ids.contains(i.getId())).collect(Collectors.toList());
                    for (TransporterHost th : updateIpThs) {
                        doUpdateLocalTransporters(th, true);
                    }
                }

                gr.save(tenant);
                alerter.l7info("services.mt.assigned.transporter.end", tenant.getUuid());
            }

            return res;
        } catch (Throwable t) {
            alerter.l7error("services.mt.assigned.transporter.end.with.error");
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Sends the host's master vid to every tenant that holds the host, one request per tenant,
     * through the integration registered for the host's type. Any error is logged and swallowed,
     * so the caller carries on; a host with no tenants sends nothing.
     */
    public void doUpdateLocalTransporters(TransporterHost transporterHost, boolean generateRefreshAlarm) {
        try {
            // The host is reattached inside a read closure so its tenant collection can be walked
            // and turned into UUIDs.
            List<String> tenantUuids = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    List<String> tenantUuids = gr.reattach(transporterHost).getTenants().stream().map(Tenant::getUuid).collect(Collectors.toList());
                    return (T) tenantUuids;
                }
            });
            if (CollectionUtils.isNotEmpty(tenantUuids)) {
                String transporterMasterVid = InventoryTypeService.toVid(transporterHost);
                HypervisorTransporterTenantDiscoveryIntegration integration =
                        integrationLocatorService.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class)
                                .get(transporterHost.getType());
                for (String tenantUuid : tenantUuids) {
                    UpdateTenantTransporterRequest request = new UpdateTenantTransporterRequest(tenantUuid, transporterMasterVid, generateRefreshAlarm);
                    integration.updateTenantTransporterToLocal(request);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises one non-transient alarm naming all failed transporters for the tenant; a null or
     * empty list raises nothing.
     */
    public void generateEventsForTransporterIssues(List<TransporterHostDto> transporterUnassignedFailed, Tenant tenant) {
        if (CollectionUtils.isNotEmpty(transporterUnassignedFailed)) {
            List<String> trNames = transporterUnassignedFailed.stream().map(TransporterHostDto::getName).collect(Collectors.toList());
            alerter.alarmError(EventConstants.SOURCE.MT, new TenantTranAssignedFailedAlarm(tenant, trNames).setTransient(false));
        }
    }
}
