/*
 * Brings a virtual machine's stored virtual nics in line with the ethernet cards the hypervisor
 * reports, matching them by MAC address. update indexes the vm's current nics by MAC, hands each
 * reported card to discoverNic, which reuses or creates a VirtualNic and stamps it with one
 * timestamp shared by the whole pass, then drops every nic left with an older stamp. The return
 * value tells the caller whether any nic was added or removed. The remaining methods delete a nic
 * or list nics by vApp network, wrapping any failure in VirtualNicServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VcloudVirtualNicService")
public class VirtualNicService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Synchronizes the virtual nics of the given vm with the given ethernet cards.
     * 
     * @return true if there are structural changes
     * @throws VirtualNicServiceException
     *             for any unexpected exception.
     */
    public boolean update(VirtualCenter vc, VirtualMachine vm, List<VirtualEthernetCard> nics,
                          Map<Integer, VirtualController> controllers) throws VirtualNicServiceException {
        try {
            // Read once and shared by every nic touched in this pass, because the sweep below
            // tells refreshed nics from stale ones by equality with this exact value; reading the
            // clock per nic would make refreshed nics look stale.
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();

            boolean hasStructuralChanges = false;

            // If two stored nics share a MAC, the later one replaces the earlier in this map, so
            // the earlier is never stamped and the sweep removes it. The capacity of 3 is only an
            // initial sizing hint.
            Map<String, VirtualNic> newNicsMap = new HashMap<String, VirtualNic>(3);
            for (VirtualNic nic : vm.getVirtualNics()) {
                newNicsMap.put(nic.getMac(), nic);
            }

            // Example: the vm stores nics A and B and the cards report A and C. A is refreshed
            // with no change, C is created and added (true), and B keeps its old stamp and is
            // removed below, so the method returns true.
            for (VirtualEthernetCard nic : nics) {
                if (discoverNic(newNicsMap, vm, vc, nic, controllers, currentDatetime)) {
                    hasStructuralChanges = true;
                }
            }

            // Collect missing one
            Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator();
            // Removing through the iterator prunes the vm's own collection during iteration
            // without a ConcurrentModificationException. Nics created in this pass carry
            // currentDatetime too, so they survive the sweep.
            while (iterator.hasNext()) {
                VirtualNic nic = iterator.next();
                if (!nic.getUpdated().equals(currentDatetime)) {
                    alerter.l7info("vcloud.services.discovery.removing.nic", new Object[] {
                            nic.getName(),
                            RenderingUtils.obfuscate(nic.getMac()) });
                    iterator.remove();
                    hasStructuralChanges = true;
                }
            }
            return hasStructuralChanges;
        } catch (Throwable t) {
            // Any failure from a card, runtime ones included, reaches the caller as this one
            // checked exception type.
            throw new VirtualNicServiceException(t);
        }
    }

    @SuppressWarnings("unused")
    private boolean discoverNic(Map<String, VirtualNic> existingNics, VirtualMachine vm, VirtualCenter vc,
                                VirtualDevice device, Map<Integer, VirtualController> controllers, DateTime timestamp)
            throws VirtualNicServiceException {
        // The cast relies on the caller passing only ethernet cards, which update does since its
        // list is typed VirtualEthernetCard.
        VirtualEthernetCard nic = (VirtualEthernetCard)device;

        String macAddress = nic.getMacAddress();
        // A card without a MAC cannot be matched to a stored nic, so it is skipped with a warning
        // and counts as no structural change.
        if ((macAddress == null) || macAddress.isEmpty()) {
            alerter.l7warn("vcloud.services.discovery.vm.nic.skipped", new Object[] { device.getDeviceInfo().getLabel() });
            return false;
        }

        // find backing
        String netMor = getNetworkMor(nic);
        // Reuses the stored nic for this MAC when there is one, otherwise a fresh unsaved one; the
        // second argument is built even when it is not used.
        VirtualNic vnic = ObjectUtils.firstNonNull(existingNics.get(macAddress), new VirtualNic());
        VappNetwork network = null;
        vnic.setName(StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel()))
                .setMac(macAddress)
                .setNetwork(network).setUpdated(timestamp);

        // A null id means the nic is not persisted yet, so it is linked to the vm on both sides
        // and reported as a structural change.
        if (vnic.getId() == null) {
            // brand new
            vnic.setInstalledInVm(vm);
            vm.getVirtualNics().add(vnic);
            return true;
        }
        else {
            // Exists just updated
            String controllerName = VcloudUtils.detectControllerName(device.getControllerKey(), controllers);
            alerter.l7info("vcloud.services.discovery.found.nic",
                    new Object[] { vnic.getName(), RenderingUtils.obfuscate(macAddress), controllerName });
        }
        return false;
    }

    /**
     * Gives the managed object reference value for a standard network backing and the port group
     * key for a distributed port backing. It gives null for a legacy backing, a missing network
     * reference, or an unknown or absent backing, and only the last case logs a warning.
     */
    private String getNetworkMor(VirtualEthernetCard nic) {
        String netMor = null;
        VirtualDeviceBackingInfo backingInfo = nic.getBacking();
        if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            VirtualEthernetCardNetworkBackingInfo backing = (VirtualEthernetCardNetworkBackingInfo)backingInfo;
            ManagedObjectReference targetNet = backing.getNetwork();
            netMor = targetNet != null ? targetNet.getValue() : null;
        }
        else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo backing = (VirtualEthernetCardDistributedVirtualPortBackingInfo)backingInfo;
            netMor = backing.getPort().getPortgroupKey();
        }
        else if (backingInfo instanceof VirtualEthernetCardLegacyNetworkBackingInfo) {
            VirtualEthernetCardLegacyNetworkBackingInfo backing = (VirtualEthernetCardLegacyNetworkBackingInfo)backingInfo;
            netMor = null;
        }
        else {
            alerter.l7warn("vcloud.services.discovery.vm.nic.unknown", new Object[] {
                    backingInfo != null ? backingInfo.getClass() : "null", nic.getMacAddress() });
        }
        return netMor;
    }

    /**
     * This function will remove the given {@link VirtualNic} instance from the database.
     * 
     * @param virtualNic
     *            the {@link VirtualNic} instance to be removed.
     * @param now
     *            indicates if the deletion operation must be flushed immediately or not.
     * @throws VirtualNicServiceException
     *             for any unexpected exception.
     */
    public void remove(VirtualNic virtualNic, boolean now) throws VirtualNicServiceException {
        try {
            // true removes and flushes at once; false leaves the removal to be applied when the
            // session next flushes.
            if (now) {
                gr.removeAndFlush(new Identifiable[] { virtualNic });
            } else {
                gr.remove(new Identifiable[] { virtualNic });
            }
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }

    /**
     * This function will retrieve all {@link VirtualNic} instances associated to the given {@link VappNetwork}.
     * 
     * @param vappNetwork
     *            the {@link VappNetwork} instance to which the nics are connected.
     * @return the collection of {@link VirtualNic} instances retrieved.
     * @throws VirtualNicServiceException
     *             for any unexpected exception.
     */
    public List<VirtualNic> getAllVirtualNicByVappNetwork(VappNetwork vappNetwork) throws VirtualNicServiceException {
        try {
            // Matches on the nic's network attribute, so nics attached to the given vApp network
            // are returned.
            return gr.getMultipleByAttribute(VirtualNic.class, null, new Object[] { "network", vappNetwork });
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }
}
