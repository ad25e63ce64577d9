// Stand-in for the swagger-generated Nutanix Prism client model: a VM as GET /vms/?include_vm_disk_config=true
// &include_vm_nic_config=true lists it (uuid, name, host, vCPUs, memory, power state, disks, NICs).
package io.swagger.client.model;

import java.util.List;

public class GetDtoUhuraVmInfoDTO {

	/** A disk of the VM: its uuid, bus address, size and the storage container holding it. */
	public record Disk(String vmDiskUuid, String deviceBus, int deviceIndex, long vmDiskSize, String storageContainerUuid,
			boolean isCdrom) {
	}

	/** A NIC of the VM: its MAC address, the network it is on and its address. */
	public record Nic(String macAddress, String networkUuid, String ipAddress) {
	}

	private final String uuid;
	private final String name;
	private final String hostUuid;
	private final Integer numVcpus;
	private final Integer numCoresPerVcpu;
	private final Long memoryMb;
	private final String powerState;
	private final List<Disk> vmDiskInfo;
	private final List<Nic> vmNics;

	public GetDtoUhuraVmInfoDTO(String uuid, String name, String hostUuid, Integer numVcpus, Integer numCoresPerVcpu, Long memoryMb,
			String powerState, List<Disk> vmDiskInfo, List<Nic> vmNics) {
		this.uuid = uuid;
		this.name = name;
		this.hostUuid = hostUuid;
		this.numVcpus = numVcpus;
		this.numCoresPerVcpu = numCoresPerVcpu;
		this.memoryMb = memoryMb;
		this.powerState = powerState;
		this.vmDiskInfo = vmDiskInfo;
		this.vmNics = vmNics;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getHostUuid() {
		return hostUuid;
	}

	public Integer getNumVcpus() {
		return numVcpus;
	}

	public Integer getNumCoresPerVcpu() {
		return numCoresPerVcpu;
	}

	public Long getMemoryMb() {
		return memoryMb;
	}

	/** "on" or "off". */
	public String getPowerState() {
		return powerState;
	}

	public List<Disk> getVmDiskInfo() {
		return vmDiskInfo;
	}

	public List<Nic> getVmNics() {
		return vmNics;
	}
}
