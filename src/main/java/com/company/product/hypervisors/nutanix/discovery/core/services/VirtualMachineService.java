/*
 * Keeps the recorded Nutanix VMs in step with Prism and calls Prism's image and VM APIs. Reads
 * return the stored VMs by host, cluster or discovery item, as lists or counts. During a refresh,
 * discoverNetworks and discover reconcile stored records against Prism's listing by UUID inside
 * gr.write blocks. Records Prism still lists are updated with the refresh time passed in, and
 * those it no longer lists are marked NOT_FOUND rather than deleted. The image and VM calls each
 * build a client from the item's stored credentials through client. Every method wraps any
 * throwable in NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import io.swagger.client.api.ImagesApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoUhuraNetworkConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the recorded Nutanix VMs; creates images and VMs on a cluster and deletes VMs there.
 */
@Service("NutanixVirtualMachineService")
public class VirtualMachineService {

    @Autowired
    private GenericResolver gr;

    public List<VirtualMachine> getByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.COLUMN_HOST, host);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public List<VirtualMachine> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Counts without loading the VMs; null means no ordering restriction.
     */
    public int countByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, VirtualMachine.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The VMs of all clusters of the item.
     */
    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            // Joins through the cluster alias, so only VMs attached to one of the item's clusters
            // are returned, ordered by name. discover also uses this to load the stored VMs it
            // reconciles.
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("cluster").thenAsc("name"),
                    "cluster.discoveryItem", di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public int getCountByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            // Same join as getByDiscoveryItem, counted instead of loaded.
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The vids of the VM's ancestors (host or cluster, then the discovery item); the VM itself is
     * not included.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        // Walks getParent until it returns null. Because the result is a set, a vid reached twice
        // is kept once; a VM with two ancestors yields two vids.
        try {
            Set<String> parents = new HashSet<>();
            VirtualMachine vm = gr.reattach(virtualMachine);
            Hierarchical item = vm.getParent();
            while (item != null) {
                parents.add(InventoryTypeService.toVid((Identifiable) item));
                item = item.getParent();
            }
            return parents;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Records the networks of the item as Prism lists them; networks Prism no longer lists are
     * kept but marked NOT_FOUND. Returns the networks by uuid.
     */
    public Map<String, Network> discoverNetworks(NutanixDiscoveryItem discoveryItem, List<GetDtoUhuraNetworkConfigDTO> apiNetworks,
                                                 DateTime now) throws NutanixDiscoveryServiceException {
        try {
            // Declared outside the lambda so it can be filled inside the write block and returned
            // afterwards.
            Map<String, Network> result = new HashMap<>();
            gr.write(() -> {
                NutanixDiscoveryItem di = gr.reattach(discoveryItem);
                Map<String, Network> stored = new HashMap<>();
                for (Network network : gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DI, di)) {
                    stored.put(network.getUuid(), network);
                }
                for (GetDtoUhuraNetworkConfigDTO apiNetwork : apiNetworks) {
                    // remove, not get, so once the loop ends stored holds only the networks Prism
                    // did not list.
                    Network network = stored.remove(apiNetwork.getUuid());
                    if (network == null) {
                        network = new Network().setDiscoveryItem(di).setUuid(apiNetwork.getUuid()).setAdded(now);
                    }
                    // A null VLAN id is stored as 0. A network found again is reset to NORMAL.
                    network.setName(apiNetwork.getName()).setVlanId(apiNetwork.getVlanId() == null ? 0 : apiNetwork.getVlanId()).setUpdated(now);
                    network.setCondition(Hierarchical.CONDITION.NORMAL);
                    result.put(apiNetwork.getUuid(), gr.save(network));
                }
                // Every unlisted network is saved with the current time, including one already
                // NOT_FOUND; VMs instead keep their first missing time.
                for (Network gone : stored.values()) {
                    gone.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gone.setUpdated(now);
                    gr.save(gone);
                }
            });
            return result;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Records the VMs of the item with their disks and NICs: each VM goes to the cluster of its
     * host. VMs of the item's clusters that Prism no longer lists are kept but marked NOT_FOUND.
     */
    public void discover(NutanixDiscoveryItem discoveryItem, List<GetDtoUhuraVmInfoDTO> apiVms, Map<String, Network> networks,
                         DateTime now) throws NutanixDiscoveryServiceException {
        try {
            // Loads the item's hosts, containers and VMs into maps keyed by UUID first, so each VM
            // Prism lists costs map lookups rather than queries.
            gr.write(() -> {
                NutanixDiscoveryItem di = gr.reattach(discoveryItem);
                Map<String, NutanixHost> hosts = new HashMap<>();
                for (NutanixHost host : gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", di)) {
                    hosts.put(host.getUuid(), host);
                }
                Map<String, StorageContainer> containers = new HashMap<>();
                for (StorageContainer container : gr.getMultipleByAttribute(StorageContainer.class, Restriction.withAlias("cluster"),
                        "cluster.discoveryItem", di)) {
                    containers.put(container.getUuid(), container);
                }
                Map<String, VirtualMachine> stored = new HashMap<>();
                for (VirtualMachine vm : getByDiscoveryItem(di)) {
                    stored.put(vm.getUuid(), vm);
                }
                for (GetDtoUhuraVmInfoDTO apiVm : apiVms) {
                    NutanixHost host = hosts.get(apiVm.getHostUuid());
                    VirtualMachine vm = stored.remove(apiVm.getUuid());
                    // The cluster comes from the VM's current host, or else from the stored VM. A
                    // VM Prism lists that is new and whose host is not recorded is skipped and not
                    // created.
                    NutanixCluster cluster = host != null ? host.getCluster() : vm != null ? vm.getCluster() : null;
                    if (cluster == null) {
                        continue;
                    }
                    if (vm == null) {
                        vm = new VirtualMachine().setUuid(apiVm.getUuid()).setAdded(now).setIsReplica(false)
                                .setVirtualDisks(new ArrayList<>()).setVirtualNics(new ArrayList<>());
                    }
                    // Null vCPU or cores-per-vCPU values count as 1: 2 vCPUs with 4 cores each
                    // give 8 cores. Memory is converted from MB to bytes, so 4096 MB becomes
                    // 4294967296, and null memory becomes 0.
                    int vcpus = apiVm.getNumVcpus() == null ? 1 : apiVm.getNumVcpus();
                    int coresPerVcpu = apiVm.getNumCoresPerVcpu() == null ? 1 : apiVm.getNumCoresPerVcpu();
                    List<String> ips = new ArrayList<>();
                    // Only a power state equal to on, ignoring case, maps to ON; any other value,
                    // including null, maps to OFF. setHost may receive null when the host is not
                    // recorded.
                    vm.setName(apiVm.getName()).setCluster(cluster).setHost(host).setSupported(true)
                            .setPowerState("on".equalsIgnoreCase(apiVm.getPowerState()) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF)
                            .setCoreCount(vcpus * coresPerVcpu)
                            .setMemorySize((apiVm.getMemoryMb() == null ? 0L : apiVm.getMemoryMb()) * 1024L * 1024L)
                            .setUpdated(now);
                    vm.setCondition(Hierarchical.CONDITION.NORMAL);
                    Map<String, VirtualDisk> disks = new HashMap<>();
                    for (VirtualDisk disk : vm.getVirtualDisks()) {
                        disks.put(disk.getUuid(), disk);
                    }
                    List<VirtualDisk> keptDisks = new ArrayList<>();
                    // CD-ROM entries are skipped. Disks are matched by disk UUID and named bus,
                    // dot, index, so bus scsi at index 1 becomes scsi.1. Size goes from bytes to
                    // KB, so 10737418240 becomes 10485760. The container is null when its UUID is
                    // not recorded.
                    for (GetDtoUhuraVmInfoDTO.Disk apiDisk : apiVm.getVmDiskInfo()) {
                        if (apiDisk.isCdrom()) {
                            continue;
                        }
                        VirtualDisk disk = disks.get(apiDisk.vmDiskUuid());
                        if (disk == null) {
                            disk = new VirtualDisk().setUuid(apiDisk.vmDiskUuid()).setInstalledInVm(vm).setShared(false).setOnVolumeGroup(false);
                        }
                        disk.setName(apiDisk.deviceBus() + "." + apiDisk.deviceIndex()).setCapacityInKb(apiDisk.vmDiskSize() / 1024L)
                                .setStorageContainer(containers.get(apiDisk.storageContainerUuid())).setValid(true).setUpdated(now);
                        keptDisks.add(disk);
                    }
                    // Replaces the contents of the VM's existing list in place, so disks Prism no
                    // longer lists are dropped from it.
                    vm.getVirtualDisks().clear();
                    vm.getVirtualDisks().addAll(keptDisks);
                    Map<String, VirtualNic> nics = new HashMap<>();
                    for (VirtualNic nic : vm.getVirtualNics()) {
                        nics.put(nic.getUuid(), nic);
                    }
                    List<VirtualNic> keptNics = new ArrayList<>();
                    int index = 0;
                    // NICs are matched by MAC, which also serves as their UUID. Names follow their
                    // position, so reordering NICs in Prism renames them: the first listed is NIC
                    // 1. NICs without an IP add nothing to the address list.
                    for (GetDtoUhuraVmInfoDTO.Nic apiNic : apiVm.getVmNics()) {
                        VirtualNic nic = nics.get(apiNic.macAddress());
                        if (nic == null) {
                            nic = new VirtualNic().setUuid(apiNic.macAddress()).setInstalledInVm(vm);
                        }
                        nic.setName("NIC " + (++index)).setMac(apiNic.macAddress()).setNetwork(networks.get(apiNic.networkUuid())).setUpdated(now);
                        keptNics.add(nic);
                        if (apiNic.ipAddress() != null) {
                            ips.add(apiNic.ipAddress());
                        }
                    }
                    vm.getVirtualNics().clear();
                    vm.getVirtualNics().addAll(keptNics);
                    vm.setIpAddresses(ips);
                    gr.save(vm);
                }
                // What remains are the item's VMs Prism did not list. Only those not already
                // NOT_FOUND are saved, so they keep the time they first went missing.
                for (VirtualMachine gone : stored.values()) {
                    if (gone.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                        gone.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gone.setUpdated(now);
                        gr.save(gone);
                    }
                }
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Uploads the request's image file to the storage container as a disk image.
     */
    public CreateImageResponse createImage(CreateImageRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoAcropolisImageInfoDTO image = new ImagesApi(client(request.getDiscoveryItem()))
                    .createImage(request.getImageName(), request.getStorageContainerUuid(), request.getImageFile());
            // The listener gets 100 only after the upload call returns; no intermediate progress
            // is sent.
            if (request.getProgressListener() != null) {
                request.getProgressListener().report(100);
            }
            return CreateImageResponse.success().setImageUuid(image.uuid()).setStorageContainerUuid(image.storageContainerUuid())
                    .setVmDiskId(image.vmDiskId()).setVmDiskSize(image.vmDiskSize());
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The image of that name on the storage container, as its creation answered; null when there is none.
     */
    public CreateImageResponse findImage(NutanixDiscoveryItem discoveryItem, String name, String storageContainerUuid)
            throws NutanixDiscoveryServiceException {
        try {
            // Both the name and the container UUID must match exactly. If several images match,
            // the first in Prism's listing wins.
            return new ImagesApi(client(discoveryItem)).getImages().stream()
                    .filter(image -> image.name().equals(name) && image.storageContainerUuid().equals(storageContainerUuid)).findFirst()
                    .map(image -> CreateImageResponse.success().setImageUuid(image.uuid()).setStorageContainerUuid(image.storageContainerUuid())
                            .setVmDiskId(image.vmDiskId()).setVmDiskSize(image.vmDiskSize())).orElse(null);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Creates the VM (powered off) with the request's disks and NICs.
     */
    public CreateVirtualMachineResponse createVirtualMachine(CreateVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            return new CreateVirtualMachineResponse().setVm(new VmsApi(client(request.getDiscoveryItem())).createVm(request.getName(),
                    request.getMemoryInMb(), request.getNumVirtualCpu(), request.getNumCoresPerVirtualCpu(), request.getNics(), request.getDisks()));
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void deleteVirtualMachine(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            new VmsApi(client(discoveryItem)).deleteVm(uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private ApiClient2 client(NutanixDiscoveryItem discoveryItem) throws Exception {
        // The one-element array carries the client out of the gr.read lambda, where the item is
        // reattached so its stored host, port and credentials can be read.
        ApiClient2[] client = new ApiClient2[1];
        gr.read(() -> {
            NutanixDiscoveryItem di = gr.reattach(discoveryItem);
            client[0] = new ApiClient2(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
        });
        return client[0];
    }
}
