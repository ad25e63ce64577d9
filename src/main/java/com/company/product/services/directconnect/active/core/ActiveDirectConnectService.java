/*
 * Backs the operations on active direct-connect transporters: accepting or rejecting a pending
 * host, changing a host's direct-connect status, listing a tenant's active hosts, and checking
 * whether a new SSL certificate may be installed. Accept and reject delegate to dedicated
 * operation beans, and failures in accept, reject and update leave as
 * ActiveDirectConnectServiceException. The per-tenant queries run inside a RunAsClosure as that
 * tenant's system account, and on error they log and return an empty collection rather than throw.
 * canInstallNewCertificate walks the enabled tenants and gathers the jobs assigned to their active
 * transporters; installing is allowed only when none are found.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.operation.AcceptActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.RejectActiveDirectConnectOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.connection.AcceptResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    private AcceptActiveDirectConnectOperation acceptActiveDirectConnectOperation;

    @Autowired
    private RejectActiveDirectConnectOperation rejectActiveDirectConnectOperation;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Any Throwable from the operation, errors included, is wrapped, so callers handle a single
     * checked exception type.
     */
    public AcceptResult accept(long id, String password) throws ActiveDirectConnectServiceException {
        try {
            return acceptActiveDirectConnectOperation.run(id, password);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    public void reject(TransporterHost th) throws ActiveDirectConnectServiceException {
        try {
            rejectActiveDirectConnectOperation.run(th);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    public TransporterHost update(Long id, TransporterHost.DIRECT_CONNECT_STATUS status) throws ActiveDirectConnectServiceException {
        try {
            TransporterHost transporterHost = null;
            // A failure to load, update or save the host is wrapped here, before any notification
            // is sent.
            try {
                transporterHost = gr.get(TransporterHost.class, id);
                transporterHost.setDirectConnectStatus(status);
                gr.save(transporterHost);
            } catch (Throwable t) {
                throw new ActiveDirectConnectServiceException(t);
            }

            // Pending transporters are re-checked and notified only after a successful save; a
            // failure here is wrapped by the outer catch.
            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

            return transporterHost;
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    public List<TransporterHost> getTenantActiveTransporters(String uuid) {
        try {
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    // The filter pairs are directConnectType ACTIVE and masterTenantVid passed as
                    // null; the cast is unchecked because execute is generic in its return type.
                    return (T) gr.getMultipleByAttribute(
                            TransporterHost.class,
                            null,
                            "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE,
                            "masterTenantVid", null);
                }
            }.runAsSystem(uuid);
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptyList();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<Identifiable> getBlockingJobsByActiveTransporter(final String uuid, Set<Identifiable> blockingItems) {
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Unlike getTenantActiveTransporters, no masterTenantVid filter is applied
                    // here, so every ACTIVE host this tenant's query returns is counted.
                    List<TransporterHost> activeList = gr.getMultipleByAttribute(
                            TransporterHost.class,
                            null,
                            "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE);
                    for (TransporterHost th : activeList) {
                        // Job ids come from the load manager's current assignment for the host and
                        // are then loaded as Job entities in one call.
                        List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
                        List<Job> runningJobs = gr.get(Job.class, runningJobIds);
                        blockingItems.addAll(runningJobs);
                    }
                    return (T) blockingItems;
                }
            }.runAsSystem(uuid);
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptySet();
        }
    }

    @RunAsMasterTenant
    public OperationCheckResponse canInstallNewCertificate() {
        Set<Identifiable> blockingItems = new HashSet<>(10);
        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (String tid : enabledTenants.keySet()) {
            // Map entries are re-checked with the static isEnabled, and any tenant it does not
            // report as enabled is skipped.
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }

            try {
                // The return value is ignored because results accumulate in blockingItems; that
                // method already catches Throwable, so this catch is a second guard and one
                // tenant's failure only drops its own jobs.
                getBlockingJobsByActiveTransporter(tid, blockingItems);
            } catch (Exception e) {
                alerter.error(e);
            }
        }

        // The third argument is true only when no tenant contributed a blocking job; e.g. two
        // tenants each running one distinct job give a two-item list and false.
        return new OperationCheckResponse(new ArrayList<>(blockingItems), null, blockingItems.isEmpty());
    }
}
