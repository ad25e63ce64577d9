/*
 * Reconciles a virtual machine's stored VirtualNic records with the ethernet cards reported by
 * vSphere, and builds Nic descriptions for single cards. update passes each discovered card to
 * discoverNic, which matches it by MAC address to a stored record or creates a new one, then drops
 * every record that this pass did not stamp. Both paths get the card's network reference from
 * getNetworkMor, which reads the card's backing info, and look up the Network for that reference
 * in the datacenter through NetworkService. Public methods wrap any Throwable in
 * VirtualNicServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Nic;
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

@Service("VmwareVirtualNicService")
public class VirtualNicService {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private NetworkService networkService;
    /**
     * Used only by getByNetwork, to query VirtualNic entities by their network attribute.
     */
    @Autowired
    private GenericResolver gr;
    
    /**
     * Create, update or remove the VirtualNic(s) of a VM.
     * 
     * @return true if any VirtualNic was added or removed
     * @throws VirtualNicServiceException
     */
    public boolean update(Datacenter dc, VirtualMachine vm, List<VirtualEthernetCard> nics, Map<Integer, VirtualController> controllers) throws VirtualNicServiceException {
        try {
            // One timestamp is taken per call and written to every card handled in this pass; the
            // removal loop below relies on exact equality with it, so it must not be re-read later
            // in the method.
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
            boolean hasStructuralChanges = false;

            // Create Map of found nics in DB.
            Map<String, VirtualNic> existingNics = new HashMap<>(3);
            for (VirtualNic nic : vm.getVirtualNics()) {
                // Keyed by MAC: if two stored records share a MAC, the later one replaces the
                // earlier in the map, so the earlier is never stamped and is removed below.
                existingNics.put(nic.getMac(), nic);
            }

            // Go thru discovered NICs and marry them to supposed VirtualMachine.
            for (VirtualEthernetCard nic : nics) {
                // Only newly added NICs make discoverNic return true; a changed name or network on
                // a stored NIC does not count as a structural change.
                if (discoverNic(existingNics, vm, dc, nic, controllers, currentDatetime)) {
                    hasStructuralChanges = true;
                }
            }

            // Remove those VirtualNicss which are obsolete.
            for (Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator(); iterator.hasNext();) {
                VirtualNic nic = iterator.next();

                // Not updated NIC means that it's no longer attached to Virtual Machine.
                if (!nic.getUpdated().equals(currentDatetime)) {
                    alerter.l7info("vmware.services.discovery.removing.nic", nic.getName(), RenderingUtils.obfuscate(nic.getMac()));
                    // Removal goes through the iterator so the list can be changed while it is
                    // walked.
                    iterator.remove();
                    hasStructuralChanges = true;
                }
            }
            return hasStructuralChanges;
        } catch (Throwable t) {
            // Any failure, including runtime errors from the network lookup, reaches the caller as
            // VirtualNicServiceException with the cause kept.
            throw new VirtualNicServiceException(t);
        }
    }

    /**
     * Return List of VirtualNic(s) bound to network.
     * @return List of VirtualNic(s)
     */
    public List<VirtualNic> getByNetwork(Network network) throws VirtualNicServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualNic.class, null, "network", network);
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }

    /**
     * Return Nic info for the given virtual ethernet card.
     *
     * @param vnic of VirtualMachine
     * @return new Nic, or null if the card has no MAC address
     * @throws VirtualNicServiceException
     */
    public Nic getNicInfo(Datacenter dc, VirtualEthernetCard vnic) throws VirtualNicServiceException {
        try {
            Nic nic = new Nic();
            String macAddress = vnic.getMacAddress();

            // A card without a MAC cannot be identified, so no Nic is built and the caller
            // receives null.
            if (macAddress == null || macAddress.isEmpty()) {
                return null;
            }

            String netMor = getNetworkMor(vnic);
            // A missing or unresolved network leaves networkVid null rather than failing.
            Network net = netMor != null ? networkService.getByUuidAndDatacenter(netMor, dc) : null;

            // The MAC doubles as the Nic identifier, and the device label is unescaped for VMware
            // URL-encoded characters.
            nic.setIdentifier(macAddress)
                    .setName(StringUtils.unescapeVmwareUrlChars(vnic.getDeviceInfo().getLabel()))
                    .setNetworkVid(net == null ? null : InventoryTypeService.toVid(net));

            return nic;
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }

    /**
     * Create or update the VirtualNic matching the discovered device.
     *
     * @return true if a new VirtualNic was added to the VM
     * @throws NetworkServiceException
     */
    private boolean discoverNic(Map<String, VirtualNic> existingNics, VirtualMachine vm, Datacenter dc, VirtualDevice device, Map<Integer, VirtualController> controllers, DateTime timestamp) throws NetworkServiceException {
        // update passes only VirtualEthernetCard items, so this cast holds for calls made from
        // there.
        VirtualEthernetCard nic = ((VirtualEthernetCard) device);
        String macAddress = nic.getMacAddress();

        // The card is logged and skipped without stamping anything, so it neither creates nor
        // keeps a record.
        if (macAddress == null || macAddress.isEmpty()) {
            alerter.l7warn("vmware.services.discovery.vm.nic.skipped", device.getDeviceInfo().getLabel());
            return false;
        }

        String netMor = getNetworkMor(nic);
        // Falls back to a fresh VirtualNic when no stored record has this MAC.
        VirtualNic vnic = ObjectUtils.firstNonNull(existingNics.get(macAddress), new VirtualNic());
        Network network = netMor == null ? null : networkService.getByUuidAndDatacenter(netMor, dc);

        // Name, MAC, network and timestamp are set on stored and new records alike; the timestamp
        // is what keeps the record in update's removal loop.
        vnic.setName(StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel()))
                .setMac(macAddress)
                .setNetwork(network)
                .setUpdated(timestamp);

        // Was found and associated to a vm?
        if (vnic.getId() != null) {
            String controllerName = VmwareUtils.detectControllerName(device.getControllerKey(), controllers);
            String networkName = (network == null) ? Lang.get("common.na") : network.getName();

            alerter.l7info("vmware.services.discovery.found.nic", vnic.getName(), RenderingUtils.obfuscate(macAddress), controllerName, networkName, netMor);

        } else {
            // New records are linked both ways, to the VM and into its list, and the true result
            // tells update that the NIC set grew.
            vnic.setInstalledInVm(vm);
            vm.getVirtualNics().add(vnic);
            return true;
        }

        return false;
    }

    /**
     * Return Managed Object Reference of Network, Distributed Switch, Distributed Switch Port.
     *
     * @param vnic
     * @return network reference, or null if unknown
     */
    private String getNetworkMor(VirtualEthernetCard vnic) {
        String netMor = null;
        VirtualDeviceBackingInfo backingInfo = vnic.getBacking();

        // Standard port group backing yields the network's managed object id, or null when the
        // reference is absent.
        if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            ManagedObjectReference targetNet = ((VirtualEthernetCardNetworkBackingInfo) backingInfo).getNetwork();
            netMor = (targetNet != null) ? targetNet.getValue() : null;

        } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo biVirtualPort = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backingInfo;
            // For distributed switch ports the port group key serves as the reference, which the
            // network lookup then resolves like any other id.
            netMor = biVirtualPort.getPort().getPortgroupKey();

        } else if (backingInfo instanceof VirtualEthernetCardLegacyNetworkBackingInfo) {
            VirtualEthernetCardLegacyNetworkBackingInfo bi = (VirtualEthernetCardLegacyNetworkBackingInfo) backingInfo;
            // Legacy backing gives no managed reference, so the card ends up without a network and
            // a warning records the device name.
            netMor = null;
            alerter.l7warn("vmware.services.discovery.vm.nic.unknown2", (backingInfo != null) ? backingInfo.getClass() : "null", RenderingUtils.obfuscate(vnic.getMacAddress()), bi.getDeviceName());
        } else {
            // Also covers a null backing, since instanceof is false for null; the warning then
            // shows the text null.
            alerter.l7warn("vmware.services.discovery.vm.nic.unknown", (backingInfo != null) ? backingInfo.getClass() : "null", RenderingUtils.obfuscate(vnic.getMacAddress()));
        }

        return netMor;
    }
}
