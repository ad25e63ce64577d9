/*
 * Finds transporter hosts that belong to physical machines and discovery items, and decides
 * whether deploying to a host is barred, using GenericResolver and PhysicalTransporterHostDao.
 * Several lookups walk the chain host → deployment info → physical machine → discovery item,
 * reattaching each entity inside gr.readAndReturn closures. The
 * "system.inventory.allow.duplicated" setting is read by both the id lookup and the barred check:
 * when true, matching by hostname or IP is also considered. Most lookups wrap any Throwable in a
 * service exception, while isDeploymentBarred logs the error and answers true.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PhysicalTransporterHostService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private PhysicalTransporterHostDao physicalTransporterHostDao;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Loads every physical transporter and keeps those whose machine's discovery item
     * sharesSameDiscoveryItem with di; the result is an empty list when nothing matches.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(PhysicalDiscoveryItem di) throws PhysicalTransporterHostServiceException {
        try {
            // di is replaced by the resolver's reattached instance before any comparison is made
            // against it.
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            List<TransporterHost> allPhysicalTransporters = getPhysicalTransporters();
            for (TransporterHost th : allPhysicalTransporters) {
                PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                // A null anywhere in the chain (deployment info, machine or discovery item) skips
                // that host instead of failing the whole lookup.
                if (deploymentInfo != null && deploymentInfo.getPhysicalMachine() != null && deploymentInfo.getPhysicalMachine().getDiscoveryItem() != null && deploymentInfo.getPhysicalMachine().getDiscoveryItem().sharesSameDiscoveryItem(di))
                    result.add(th);
            }
            return result;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * Looks up by machine id first and falls back to hostname or IP only when duplicates are
     * allowed. For example, with no transporter for the id and the setting false (the default
     * passed in), the result is null.
     */
    @Transactional(readOnly = true)
    public Long getTransporterIdOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            // pm must be non-null, because pm.getId() on null throws and the catch turns that into
            // PhysicalTransporterHostServiceException.
            Long result = physicalTransporterHostDao.getTransporterIdByPhysicalMachineId(pm.getId());
            if (result == null) {
                // try instead by hostname if allowed
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
                if (allowDuplicated) {
                    result = physicalTransporterHostDao.getTransporterIdByPhysicalMachineHostname(pm.getHostnameOrIp());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * Reuses the id lookup, including its hostname fallback, then loads the entity; null means no
     * transporter was found by either route.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            Long transporterHostId = getTransporterIdOnPhysicalMachine(pm);
            return transporterHostId == null ? null : gr.get(TransporterHost.class, transporterHostId);
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            // The machine and then its discovery item are reattached inside the closure, so the
            // discovery item is read from the reattached machine rather than the caller's
            // instance.
            PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    PhysicalMachine reattachedPm = gr.reattach(pm);
                    return (T) gr.reattach(reattachedPm.getDiscoveryItem());
                }
            });
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            return proxyTransporter == null ? null : proxyTransporter;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    public List<TransporterHost> getPhysicalTransporters() throws TransporterHostServiceException {
        try {
            Filter filter = Filter.create(new FilterCriterion[]{FilterCriterion.create("physicalDeploymentInfo", FilterCriterion.TYPE.NOT_NULL)});
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    public TransporterHost getPhysicalTransporterByHost(String host) {
        // Both host and type PHYSICAL must match; failures are not wrapped, so any resolver
        // exception reaches the caller unchanged.
        return gr.getSingleByAttribute(TransporterHost.class, null, new Object[]{"host", host, "type", TransporterHost.TYPE.PHYSICAL});
    }

    /**
     * Returns null when the reattached host has no deployment info; otherwise returns the
     * reattached machine taken from it.
     */
    public PhysicalMachine getPhysicalMachine(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost reattachedTh = gr.reattach(th);
                if (reattachedTh.getPhysicalDeploymentInfo() != null) {
                    PhysicalMachine pm = reattachedTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    return (T) gr.reattach(pm);
                }
                return null;
            }
        });
    }

    /**
     * Checks run in a fixed order: the host's own bar, then the duplicated setting, then other
     * machines sharing the hostname. For example, if the setting is true and any machine with the
     * same hostnameOrIp has no discovery item or useExistingAgent TRUE, the result is true.
     */
    @Transactional(readOnly = true)
    public boolean isDeploymentBarred(TransporterHost th) throws PhysicalTransporterHostServiceException {
        // Runs before the try block, so a null host or a host without deployment info is never
        // barred and never logged.
        if (th == null || th.getPhysicalDeploymentInfo() == null) return false;
        try {
            if (th.isDeploymentBarredByOwnItem()) {
                return true;
            }
            if (!settingsService.getBooleanValue("system.inventory.allow.duplicated", false)) {
                // With duplicates disallowed, only the host's own item can bar deployment.
                return false;
            }
            PhysicalMachine pm = th.getPhysicalDeploymentInfo().getPhysicalMachine();
            // A host with deployment info but no machine is treated as barred once duplicates are
            // allowed.
            if (pm == null) return true;
            // are there other items with the same hostname?
            List<PhysicalMachine> sharing = gr.getMultipleByAttribute(PhysicalMachine.class, null, new Object[]{"hostnameOrIp", pm.getHostnameOrIp()});
            // The list can include pm itself, so pm's own discovery item is checked along with
            // those of the other machines.
            for (PhysicalMachine sharingPm : sharing) {
                PhysicalDiscoveryItem di = sharingPm.getDiscoveryItem();
                if (di == null || Boolean.TRUE.equals(di.getUseExistingAgent()))
                    return true;
            }
            return false;
        } catch (Throwable t) {
            // Any error is logged and counted as barred, so a failed check never permits
            // deployment.
            AlerterImpl.logExceptionStatic(Level.ERROR, t);
            return true;
        }
    }

    /**
     * Returns null when the host has no physical deployment info or no physical machine;
     * otherwise the machine's discovery item is reattached and returned.
     */
    public PhysicalDiscoveryItem getDiscoveryItem(final TransporterHost th) throws Exception {
        // Uses the same reattach-inside-closure pattern as getPhysicalMachine, with one more hop
        // to the discovery item.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost reattachedTh = gr.reattach(th);
                if (reattachedTh.getPhysicalDeploymentInfo() != null) {
                    PhysicalMachine pm = reattachedTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    if (pm == null) return null;
                    return (T) gr.reattach(pm.getDiscoveryItem());
                }
                return null;
            }
        });
    }

}
