/*
 * Matches a VMware VM or ESX host seen during discovery against the VM and host records already
 * stored. Each lookup turns whichever identity attributes are present into name/value pairs and
 * fetches all stored records through a disjunction restriction built from them. It drops records
 * that belong to another discovery item or that the caller listed as skipped, then scores the rest
 * by matching attributes. A full score returns that record at once. Scores at or above a threshold
 * become candidates, and the highest-scoring candidate wins. Null means no match, and any
 * Throwable is rethrown wrapped in a service exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.IdentityPointsCalculationResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareIdentificationService {

    /**
     * Runs the attribute query and, in getDi, the read closure that reattaches a host and its
     * discovery item.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Gets one log message per decision, keyed by message name and prefixed with the discovery
     * item, so a match or rejection can be traced from the logs.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Returns the stored VM that best matches the request's identity, or null when no VM from the
     * same discovery item reaches the threshold. Also returns null when the only candidate fails
     * the fault-tolerance instance UUID check.
     */
    public VirtualMachine findLocalVm(FindLocalVmRequest request) throws VirtualMachineServiceException {
        try {
            final VmwareDiscoveryItem di = request.getDi();
            final VmIdentityInfo identity = request.getIdentity();
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.start", identity.getName());

            // Attribute names and values alternate in this list and go to the query as one flat
            // array. Names starting with "identityInfo." go through the alias given to the
            // restriction. Twelve slots hold the six possible pairs.
            final List<Object> arguments = new ArrayList<>(12);
            if (identity.getMorId() != null) {
                arguments.add("morId");
                arguments.add(identity.getMorId());
            }
            if (identity.getName() != null) {
                arguments.add("name");
                arguments.add(identity.getName());
            }
            // Instance UUID and location id are also left out when empty. Morid, name, hardware
            // UUID and VM path are added whenever they are non-null.
            if (identity.getInstanceUuid() != null && !identity.getInstanceUuid().isEmpty()) {
                arguments.add("instanceUuid");
                arguments.add(identity.getInstanceUuid());
            }
            if (identity.getHwUuid() != null) {
                arguments.add("uuid");
                arguments.add(identity.getHwUuid());
            }
            if (identity.getLocationId() != null && !identity.getLocationId().isEmpty()) {
                arguments.add("identityInfo.locationId");
                arguments.add(identity.getLocationId());
            }
            if (identity.getVmPath() != null) {
                arguments.add("identityInfo.vmPath");
                arguments.add(identity.getVmPath());
            }

            // The restriction is a disjunction, so a record can come back on just one shared
            // attribute. The scoring below decides whether it really matches.
            List<VirtualMachine> candidates = gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.withAlias("identityInfo").disjunction(),
                    arguments.toArray());
            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.candidates", identity.getName(),
                    candidates.size()
            );
            // Collects VMs that reach the threshold but not the full score.
            List<VmIdentifyHolder> candidateList = new ArrayList<>(1);
            // An empty custom UUID counts as absent, so it filters nothing.
            final String customUuid = identity.getCustomUuid() != null && !identity.getCustomUuid().isEmpty() ? identity.getCustomUuid() : null;
            for (VirtualMachine vm : candidates) {
                // VMs from a different discovery item are never matched.
                if (!di.sharesSameDiscoveryItem(vm)) {
                    continue;
                }

                // When the identity carries a custom UUID, a stored VM with identity info must
                // have an equal one or it is rejected. Stored VMs without identity info skip this
                // filter.
                if (vm.getIdentityInfo() != null && customUuid != null) {
                    if (vm.getIdentityInfo().getCustomUuid() == null || !customUuid.equals(vm.getIdentityInfo().getCustomUuid())) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                                "vmware.services.identity.vm.check.rejected.candidate",
                                identity.getName(), vm.getName(), vm.getId(), customUuid);
                        continue;
                    }
                }

                // Skips VM ids the caller asked to exclude.
                if (request.getSkipVms() != null && request.getSkipVms().contains(vm.getId())) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.skip",
                            vm.getName(), InventoryTypeService.toVid(vm));
                    continue;
                }

                // Nine points are possible. Five come from name, morId, hardware UUID, instance
                // UUID and the NIC MACs. Four more come from identity info, and only stored VMs
                // that have it can earn those. attributeList records which ones matched, for the
                // log.
                int identicalAttributeCount = 0;
                String attributeList = "";
                if (ObjectUtils.safeEquals(identity.getName(), vm.getName())) {
                    identicalAttributeCount++;
                    attributeList += "Name, ";
                }
                if (ObjectUtils.safeEquals(identity.getMorId(), vm.getMorId())) {
                    identicalAttributeCount++;
                    attributeList += "MorId, ";
                }
                if (ObjectUtils.safeEquals(identity.getHwUuid(), vm.getUuid())) {
                    identicalAttributeCount++;
                    attributeList += "HwUuid, ";
                }
                if (ObjectUtils.safeEquals(identity.getInstanceUuid(), vm.getInstanceUuid())) {
                    identicalAttributeCount++;
                    attributeList += "InstanceUuid, ";
                }
                // A VM and an identity that both have no NICs count as a MAC match.
                if (identity.getMacAddresses().isEmpty() && vm.getVirtualNics().isEmpty()) {
                    identicalAttributeCount++;
                    attributeList += "0 NICs, ";
                } else {
                    List<String> vmMacs = new ArrayList<>(vm.getVirtualNics().size());
                    for (VirtualNic vn : vm.getVirtualNics()) {
                        vmMacs.add(vn.getMac());
                    }

                    // The MAC point needs the intersection to be the same size as both lists. For
                    // example, identity {a,b} against VM {a,b} gives an intersection of 2, equal
                    // to 2 and 2, so the point is earned. Against VM {a,b,c} the intersection 2
                    // differs from 3, so there is no point.
                    Collection<String> sameMacs = CollectionUtils.intersection(identity.getMacAddresses(), vmMacs);
                    if (sameMacs.size() == vmMacs.size() && sameMacs.size() == identity.getMacAddresses().size()) {
                        identicalAttributeCount++;
                        attributeList += "MACs, ";
                    }
                }
                // Without identity info a VM can score at most 5.
                if (vm.getIdentityInfo() != null) {
                    if (ObjectUtils.safeEquals(identity.getVersion(), vm.getIdentityInfo().getVersion())) {
                        identicalAttributeCount++;
                        attributeList += "Version, ";
                    }
                    if (ObjectUtils.safeEquals(identity.getLocationId(), vm.getIdentityInfo().getLocationId())) {
                        identicalAttributeCount++;
                        attributeList += "LocationId, ";
                    }
                    if (ObjectUtils.safeEquals(identity.getGuestId(), vm.getIdentityInfo().getGuestId())) {
                        identicalAttributeCount++;
                        attributeList += "GuestId, ";
                    }
                    if (ObjectUtils.safeEquals(identity.getVmPath(), vm.getIdentityInfo().getVmPath())) {
                        identicalAttributeCount++;
                        attributeList += "VmPath, ";
                    }
                }

                // minimum number of matching attributes for a VM to count as a candidate
                final int targetLimit = vm.getIdentityInfo() == null ? 4 : 5;

                // Nine is reachable only by a VM with identity info matching on every attribute.
                // It is returned immediately, even if later candidates were not yet examined.
                // Otherwise the threshold applies: a VM without identity info needs 4 of its 5
                // possible points (for example name, morId, hardware UUID and MACs), and one with
                // identity info needs 5 of 9.
                if (identicalAttributeCount == 9) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.found1",
                            identity.getName(), vm.getId());
                    return vm;
                } else if (identicalAttributeCount >= targetLimit) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.found.candidate",
                            identity.getName(), identicalAttributeCount, targetLimit, vm.getId());
                    candidateList.add(
                            new VmIdentifyHolder(vm, identicalAttributeCount, attributeList)
                    );
                }
            }
            // No VM passed the filters and threshold.
            if (candidateList.isEmpty()) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.found2", identity.getName());
                return null;
            } else if (candidateList.size() == 1) {
                VmIdentifyHolder candidate = candidateList.get(0);
                final VirtualMachine virtualMachine = candidate.getVm();
                // For a fault-tolerance-enabled identity, a lone candidate must also share the
                // instance UUID. Otherwise null is returned, and no message is logged for this
                // case.
                if (identity.isFtEnabled()) {
                    if (!StringUtils.equals(virtualMachine.getInstanceUuid(), identity.getInstanceUuid())) {
                        return null;
                    }
                }
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.found3",
                        identity.getName(), candidate.getAttributeCount(), candidate.getAttributeList(), virtualMachine.getId());
                return virtualMachine;
            } else {
                // Only a strictly greater count replaces the current best, so on a tie the
                // earliest candidate in query order wins.
                int maxEqualAttrs = -1;
                VmIdentifyHolder foundCandidate = null;
                for (VmIdentifyHolder holder : candidateList) {
                    if (holder.getAttributeCount() > maxEqualAttrs) {
                        maxEqualAttrs = holder.getAttributeCount();
                        foundCandidate = holder;
                    }
                }

                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.vm.check.found4",
                        identity.getName(), candidateList.size(),
                        foundCandidate == null?0:foundCandidate.getAttributeCount(),
                        foundCandidate == null?0L: foundCandidate.getVm().getId().longValue(),
                        foundCandidate == null ? "" : foundCandidate.getAttributeList());
                return foundCandidate == null ? null : foundCandidate.getVm();
            }
        } catch (Throwable t) {
            // Catching Throwable wraps errors as well as exceptions, so callers see only
            // VirtualMachineServiceException.
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Returns the stored ESX host that best matches the request's identity, or null. Scoring is
     * delegated to the identity itself, and request flags change the filtering and thresholds.
     */
    public EsxHost findLocalHost(FindLocalHostRequest request) throws EsxHostServiceException {
        try {
            final EsxIdentityInfo identity = request.getIdentity();
            final VmwareDiscoveryItem di = request.getDi();

            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.start", identity.getName(), identity.toString());

            // Same flat name/value layout as the VM lookup. Every string attribute except morId is
            // skipped when empty, and morId only when null.
            final List<Object> arguments = new ArrayList<>(12);
            if (identity.getMorId() != null) {
                arguments.add("morId");
                arguments.add(identity.getMorId());
            }
            if (identity.getHostname() != null && !identity.getHostname().isEmpty()) {
                arguments.add("hostname");
                arguments.add(identity.getHostname());
            }
            if (identity.getHwUuid() != null && !identity.getHwUuid().isEmpty()) {
                arguments.add("uuid");
                arguments.add(identity.getHwUuid());
            }
            if (identity.getVersion() != null && !identity.getVersion().isEmpty()) {
                arguments.add("identityInfo.version");
                arguments.add(identity.getVersion());
            }

            if (identity.getServiceTag() != null && !identity.getServiceTag().isEmpty()) {
                arguments.add("identityInfo.serviceTag");
                arguments.add(identity.getServiceTag());
            }
            if (identity.getManagementAddress() != null && !identity.getManagementAddress().isEmpty()) {
                arguments.add("identityInfo.managementAddress");
                arguments.add(identity.getManagementAddress());
            }
            if (identity.getSslThumbprint() != null && !identity.getSslThumbprint().isEmpty()) {
                arguments.add("identityInfo.sslThumbprint");
                arguments.add(identity.getSslThumbprint());
            }

            // The query returns any host sharing at least one listed attribute through the
            // disjunction restriction. Points decide the actual match.
            List<EsxHost> candidates = gr.getMultipleByAttribute(
                    EsxHost.class,
                    Restriction.withAlias("identityInfo").disjunction(),
                    arguments.toArray()
            );

            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.candidates", identity.getName(), candidates.size());

            List<Pair<EsxHost, Integer>> candidateList = new ArrayList<>(1);
            for (EsxHost esxHost : candidates) {
                // The discovery-item filter applies only when the request has a discovery item and
                // does not allow foreign ones. Each host's item is loaded through getDi, one read
                // per candidate.
                if (di != null && !request.isAllowAlienDi()) {
                    VmwareDiscoveryItem alienDi = getDi(esxHost);
                    if (!di.sharesSameDiscoveryItem(alienDi)) {
                        continue;
                    }
                }

                // Skips host ids the caller asked to exclude.
                if (request.getSkipHosts() != null && request.getSkipHosts().contains(esxHost.getId())) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.skip", esxHost.getName(), InventoryTypeService.toVid(esxHost));
                    continue;
                }

                // Whether the stored host has identity info changes the minimum score in full
                // mode.
                boolean hostHasIdentityInfo = esxHost.hasIdentityInfo();

                // Universal-only mode limits scoring to a smaller attribute set, which is why its
                // maximum is 5 rather than 9.
                IdentityPointsCalculationResponse identityPoints = identity.getIdentityPoints(esxHost, request.isUseUniversalOnly());
                int points = identityPoints.getPoints();

                // In universal-only mode the maximum is 5 and the minimum 3. In full mode the
                // maximum is 9, and the minimum is 5 with identity info or 4 without. For example,
                // a full-mode host without identity info scoring 4 becomes a candidate, while one
                // scoring 9 is returned at once.
                int max = request.isUseUniversalOnly() ? 5 : 9;
                int min = hostHasIdentityInfo ? (request.isUseUniversalOnly() ? 3 : 5) : (request.isUseUniversalOnly() ? 3 : 4);
                if (points == max) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.found1", identity.getName(), esxHost.getName(), points, min, max, identityPoints.getValues());
                    return esxHost;
                } else if (points >= min) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.found.candidate", identity.getName(), esxHost.getName(), points, min, max, identityPoints.getValues());
                    candidateList.add(new ImmutablePair<>(esxHost, points));
                } else {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.ignoring.candidate", identity.getName(), esxHost.getName(), points, min, max, identityPoints.getValues());
                }
            }

            // Nothing reached the minimum score.
            if (candidateList.isEmpty()) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.found2", identity.getName());
                return null;
            } else if (candidateList.size() == 1) {
                // A single candidate is returned with no further check, unlike the VM path.
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.found3", identity.getName(), candidateList.get(0).getTwo());
                return candidateList.get(0).getOne();
            } else {
                // As with VMs, a strictly greater score is needed to replace the best, so ties
                // keep the first candidate.
                int maxEqualAttrs = -1;
                Pair<EsxHost, Integer> foundPair = null;
                for (Pair<EsxHost, Integer> pair : candidateList) {
                    if (pair.getTwo() > maxEqualAttrs) {
                        maxEqualAttrs = pair.getTwo();
                        foundPair = pair;
                    }
                }
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "vmware.services.identity.check.found4", identity.getName(), candidateList.size(), foundPair == null?0:foundPair.getTwo().intValue());
                return foundPair == null ? null : foundPair.getOne();
            }
        } catch (Throwable t) {
            // Any Throwable, including errors, surfaces as EsxHostServiceException.
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Loads a host's discovery item inside a read closure. The host is reattached there so its
     * discovery item can be reached, and that item is reattached too before being returned. The
     * generic result is cast back to VmwareDiscoveryItem, and any exception becomes
     * VmwareDiscoveryServiceException.
     */
    private VmwareDiscoveryItem getDi(final EsxHost host) throws VmwareDiscoveryServiceException {
        try {
            return (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final EsxHost localHost = gr.reattach(host);
                    return (T) gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Carries a VM that reached the threshold, with its score for picking the best and the names
     * of the matched attributes for the log. The names are built as comma-separated text with a
     * trailing ", ", e.g. "Name, MorId, ".
     */
    private static class VmIdentifyHolder {
        private VirtualMachine vm;
        private int attributeCount;
        private String attributeList;

        public VmIdentifyHolder(VirtualMachine vm, int attributeCount, String attributeList) {
            this.vm = vm;
            this.attributeCount = attributeCount;
            this.attributeList = attributeList;
        }

        public VirtualMachine getVm() {
            return vm;
        }

        public int getAttributeCount() {
            return attributeCount;
        }

        public String getAttributeList() {
            return attributeList;
        }
    }
}
