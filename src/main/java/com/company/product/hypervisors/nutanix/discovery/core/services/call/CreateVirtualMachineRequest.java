/*
 * Holds the settings for creating a virtual machine: name, description, memory, CPU counts, target
 * storage container, and lists of NIC and disk specs typed with the generated swagger client DTOs.
 * Each setter returns this for chaining, and nothing is validated here, so missing values pass
 * through as null or 0. The discovery item travels with the request but is left out of toString.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;

import java.util.List;

public class CreateVirtualMachineRequest {

    private String name;
    private String description;
    /**
     * Boxed, so memory may be left null, unlike the two int CPU counts below, which read as 0 when
     * they are never set.
     */
    private Long memoryInMb;
    private int numCoresPerVirtualCpu;
    private int numVirtualCpu;
    /**
     * Held as a plain uuid string rather than a StorageContainer object, the same form
     * CreateImageRequest uses.
     */
    private String storageContainerUuid;
    /**
     * Both lists are stored by reference as given, so entries the caller adds to its list
     * afterwards also show up in this request.
     */
    private List<CreateDtoAcropolisVMNicSpecDTO> nics;
    private List<CreateDtoUhuraVMDiskDTO> disks;
    private NutanixDiscoveryItem discoveryItem;

    public String getName() {
        return name;
    }

    public CreateVirtualMachineRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateVirtualMachineRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getMemoryInMb() {
        return memoryInMb;
    }

    public CreateVirtualMachineRequest setMemoryInMb(Long memoryInMb) {
        this.memoryInMb = memoryInMb;
        return this;
    }

    public int getNumCoresPerVirtualCpu() {
        return numCoresPerVirtualCpu;
    }

    public CreateVirtualMachineRequest setNumCoresPerVirtualCpu(int numCoresPerVirtualCpu) {
        this.numCoresPerVirtualCpu = numCoresPerVirtualCpu;
        return this;
    }

    public int getNumVirtualCpu() {
        return numVirtualCpu;
    }

    public CreateVirtualMachineRequest setNumVirtualCpu(int numVirtualCpu) {
        this.numVirtualCpu = numVirtualCpu;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateVirtualMachineRequest setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public List<CreateDtoAcropolisVMNicSpecDTO> getNics() {
        return nics;
    }

    public CreateVirtualMachineRequest setNics(List<CreateDtoAcropolisVMNicSpecDTO> nics) {
        this.nics = nics;
        return this;
    }

    public List<CreateDtoUhuraVMDiskDTO> getDisks() {
        return disks;
    }

    public CreateVirtualMachineRequest setDisks(List<CreateDtoUhuraVMDiskDTO> disks) {
        this.disks = disks;
        return this;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateVirtualMachineRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * The nics and disks lists print through the DTOs' own toString methods, and discoveryItem is
     * not printed.
     */
    @Override
    public String toString() {
        return "CreateVirtualMachineRequest{\n" +
                " name='" + name + '\'' + ",\n" +
                " description='" + description + '\'' + ",\n" +
                " memoryInMb=" + memoryInMb + ",\n" +
                " numCoresPerVirtualCpu=" + numCoresPerVirtualCpu + ",\n" +
                " numVirtualCpu=" + numVirtualCpu + ",\n" +
                " storageContainerUuid='" + storageContainerUuid + '\'' + ",\n" +
                " nics=" + nics + ",\n" +
                " disks=" + disks + "}";
    }
}
