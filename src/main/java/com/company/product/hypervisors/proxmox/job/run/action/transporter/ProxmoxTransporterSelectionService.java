/*
 * Supplies Proxmox-specific answers to the base transporter selection service. A Proxmox VM maps
 * to its node as source host and source LU object, a ProxmoxHost is accepted as the target, and
 * fixed and proxy transporter lookups go to ProxmoxTransporterHostService. Parent lookups and
 * host-based proxy resolution return nothing. validateManualTransporters checks user-chosen
 * source, target and proxy transporters in a fixed order. It tests accessibility and liveness
 * first, then hypervisor type support, and finally network paths: either through one shared
 * transporter or through two transporters validated from each side and toward each other.
 */
package com.company.product.hypervisors.proxmox.job.run.action.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    protected ProxmoxTransporterHostService proxmoxTransporterHostService;

    /**
     * Proxmox hosts get no parent hierarchy, so an empty array is returned rather than null.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

    /**
     * No proxy is resolved from a host; the HostInfo entries built below therefore receive
     * toPluginType of null.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    /**
     * Only the Proxmox VirtualMachine model yields a host; any other object, or a VM without a
     * host, gives null.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    /**
     * Any target other than a ProxmoxHost gives null; anything thrown is wrapped in
     * TransporterSelectionException.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            VirtualHost        host = null;
            if (targetLuObject instanceof ProxmoxHost) {
                host = (ProxmoxHost) targetLuObject;
            }
            return host;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * A Proxmox VM contributes its node as its single LU object; a VM without a host or any other
     * object gives an empty array.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (sourceObject instanceof VirtualMachine) {
                VirtualHost proxmoxHost = getHost((VirtualMachine)sourceObject);
                return proxmoxHost == null ? new Identifiable[0] : new Identifiable[]{proxmoxHost};
            }
            return new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The target is passed through as a one-element array, or as an empty array when null.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * Only ProxmoxHost instances are looked up; any other host type gets no fixed transporter.
     */
    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        if (virtualHost instanceof ProxmoxHost) {
            return proxmoxTransporterHostService.getTransporterOnProxmoxHost((ProxmoxHost)virtualHost);
        }
        return null;
    }

    /**
     * Proxmox VMs and hosts always count as fixed proxy sources. A TransporterHost counts only
     * when isFromDeployment is true, and any other object gives false.
     */
    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        boolean result = sourceItem instanceof VirtualMachine || sourceItem instanceof ProxmoxHost;
        if (sourceItem instanceof TransporterHost) {
            result = ((TransporterHost) sourceItem).isFromDeployment();
        }
        return result;
    }

    /**
     * The parameter is the generic hypervisor interface, written fully qualified because the
     * Proxmox model of the same name is imported; only instances of that model are looked up.
     */
    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine) throws Exception {
        if (virtualMachine instanceof VirtualMachine) {
            return proxmoxTransporterHostService.getProxyTransporterOnVirtualMachine((VirtualMachine)virtualMachine);
        }
        return null;
    }

    /**
     * Non-Proxmox hosts get null instead of a lookup.
     */
    @Override
    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        if (host instanceof ProxmoxHost) {
            return proxmoxTransporterHostService.getProxyTransporterOnHost((ProxmoxHost) host);
        }
        return null;
    }

    @Override
    protected boolean validateManualTransporters(Job job, CommonConstants.HvType hvType, Identifiable sourceObject,
                                                 @N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost,
                                                 @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost,
                                                 @N Identifiable sourceHost, @N Identifiable targetHost,
                                                 SourceObject sourceObjectConfig, boolean useRemoteHostnameResolution) throws Exception {
        // Any of the four transporters may be null; each check below is guarded by these flags, so
        // a missing transporter is not validated.
        boolean hasSourceTransporter       = sTransporterHost != null;
        boolean hasTargetTransporter       = tTransporterHost != null;
        boolean hasProxyTransporter        = proxyTransporterHost != null;
        boolean hasTargetProxyTransporter  = proxyTargetTransporterHost != null;
        // Equality is by id. When the source and target transporter match, the target-side checks
        // are skipped because the source-side ones already covered that transporter.
        boolean isSameTransporter          = hasSourceTransporter  && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId());
        boolean isSourceSameWithProxy      = hasSourceTransporter && hasProxyTransporter && sTransporterHost.getId().equals(proxyTransporterHost.getId());
        boolean isTargetSameWithProxy      = hasTargetTransporter && hasTargetProxyTransporter && tTransporterHost.getId().equals(proxyTargetTransporterHost.getId());

        // Validate the transporter hosts themselves
        if (hasSourceTransporter && (!sTransporterHost.isAccessible() || !isTransporterAlive(sTransporterHost, isSourceSameWithProxy ? null : proxyTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.accessible",
                    sTransporterHost.getName(), sTransporterHost.isOutdated());
            return false;
        }
        // Mirror of the source check for the target transporter, using the target proxy unless it
        // equals the target transporter.
        if (!isSameTransporter && hasTargetTransporter && (!tTransporterHost.isAccessible() || !isTransporterAlive(tTransporterHost, isTargetSameWithProxy ? null : proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.accessible",
                    tTransporterHost.getName(), tTransporterHost.isOutdated());
            return false;
        }

        // Validate the availability of the HV type on the transporter hosts
        if (hasSourceTransporter && sourceHost != null && !isTransporterSupportsHvType(sTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.support",
                    sTransporterHost.getName(),
                    hvType);
            return false;
        }

        if (!isSameTransporter && hasTargetTransporter && targetHost != null && !isTransporterSupportsHvType(tTransporterHost, hvType)) {
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.support",
                    tTransporterHost.getName(),
                    hvType);
            return false;
        }

        // Nothing more to do if the transporters are the same and does not have hosts resolved
        // because we already check if the transporter themselves are accessible
        if (isSameTransporter && sourceHost == null && targetHost == null) {
            return true;
        }

        // The data-path checks that follow are skipped when the base class turns them off, or when
        // both sides route via a DC.
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }
        if (isSourceAndTargetViaDc(sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost)) {
            return true;
        }
        if (isSameTransporter) {
            // If the transporter is auto-powered-off, there is no guarantee that it
            // can access the network paths. At this moment, we assume it can if it supports the HV type
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }

            // The same transporter is specified as both source and target transporter.
            // Use that transporter to validate the network paths to both hosts.
            String[] sourceHostAddresses = sourceHost != null ? getHostAddresses((VirtualHost) sourceHost) : null;
            String[] targetHostAddresses = targetHost != null ? getHostAddresses((VirtualHost) targetHost) : null;

            // Each address of each host becomes one HostInfo carrying that host's connection port;
            // for example, a source with two addresses and a target with one give three entries.
            // The capacity of 3 is only the initial size.
            List<HostInfo> hostsToCheck = new ArrayList<>(3);

            if (sourceHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) sourceHost);
                for (String address : sourceHostAddresses) {
                    hostsToCheck.add(new HostInfo(
                            sourceHost.getName(),
                            address,
                            port,
                            useRemoteHostnameResolution,
                            PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sourceHost)))
                    );
                }
            }

            if (targetHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) targetHost);
                for (String address : targetHostAddresses) {
                    hostsToCheck.add(new HostInfo(
                            targetHost.getName(),
                            address,
                            port,
                            useRemoteHostnameResolution,
                            PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) targetHost)))
                    );
                }
            }

            // Fails when no resolved host produced any address to check.
            if (hostsToCheck.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.address");
                return false;
            }

            // The check runs from the shared transporter, with the source proxy if one is set,
            // against every collected address.
            TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
            TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
            if(!transporterAvailableForResponse.isTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
                return false;
            } else {
                // One reachable entry is enough; for example, if both source addresses are
                // unreachable but the single target address is reachable, validation passes.
                for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
                    if(availabilityInfo.isAvailable()) {
                        return true;
                    }
                }
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
                return false;
            }

        } else {
            // If any one of the transporters are auto-powered-off, there is no guarantee
            // that they can access the network paths. At this moment, we assume they can if
            // the respective transporter supports the HV type
            if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
                return true;
            }

            // Two different transporters are specified with neither of them auto-powered-off.
            if (hasSourceTransporter && hasTargetTransporter) {
                // Validates from the source side: it checks from the source proxy if present,
                // otherwise from the source transporter, toward the target proxy or target
                // transporter. The proxy argument is null when the source proxy equals the source
                // transporter, and the path to the source host is checked too.
                ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost, Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost, isSourceSameWithProxy ? null : proxyTransporterHost, (VirtualHost) sourceHost, useRemoteHostnameResolution);
                boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
                boolean sourceHostAccessAvailable        = sourceTransporterResponse.isHostAccessAvailable();
                // When the transporter itself is reachable but the host is not, hot-add for this
                // single source object can still make the source side acceptable; the Pair's first
                // value decides.
                if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sourceHost, CollectionUtils.arl(sourceObjectConfig));
                    sourceHostAccessAvailable = checkResult.getOne();
                }
                if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", sTransporterHost.getName(), sourceTransporterResponse.toString());
                    return false;
                }

                // Same check from the target side, with the source and target roles swapped and
                // the target host as the one to reach.
                ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost, Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost, isTargetSameWithProxy ? null : proxyTargetTransporterHost, (VirtualHost) targetHost, useRemoteHostnameResolution);
                boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
                boolean targetHostAccessAvailable        = targetTransporterResponse.isHostAccessAvailable();
                // Same hot-add fallback on the target side, using the target transporter and
                // target host.
                if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) targetHost, CollectionUtils.arl(sourceObjectConfig));
                    targetHostAccessAvailable = checkResult.getOne();
                }
                if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", tTransporterHost.getName(), targetTransporterResponse.toString());
                    return false;
                }

                // Passes when at least one side can reach its peer; it fails only when neither
                // direction works.
                if (!sourceTransporterResponse.isToTransporterAccessAvailable() && !targetTransporterResponse.isToTransporterAccessAvailable()) {
                    // Neither transporter can reach its peer
                    alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.peer.invalid", sTransporterHost.getName(), tTransporterHost.getName());
                    return false;
                }
            }
        }

        // Reached after every applicable check has passed, or when at most one of the two
        // transporters was given.
        return true;
    }

    /**
     * The Proxmox host (node) the VM runs on; null for a VM that has none.
     */
    private ProxmoxHost getHost(VirtualMachine vm) {
        return vm.getHost();
    }
}
