// Stand-in for the swagger-generated Nutanix Prism client model: a host (node) of a cluster.
package io.swagger.client.model;

/**
 * Holds a host of a cluster in final fields set only by the constructor, with no setters; toString
 * shows just the uuid, name and full hypervisor name.
 */
public class GetDtoApplianceConfigurationNodeDTO {

	private final String uuid;
	private final String name;
	private final String clusterUuid;
	private final String hypervisorType;
	private final String hypervisorFullName;
	private final String managementServerName;
	private final Integer numCpuCores;
	private final Integer numCpuSockets;
	private final Long memoryCapacityInBytes;
	private final Boolean hostInMaintenanceMode;

	public GetDtoApplianceConfigurationNodeDTO(String uuid, String name, String clusterUuid, String hypervisorType,
			String hypervisorFullName, String managementServerName, Integer numCpuCores, Integer numCpuSockets,
			Long memoryCapacityInBytes, Boolean hostInMaintenanceMode) {
		this.uuid = uuid;
		this.name = name;
		this.clusterUuid = clusterUuid;
		this.hypervisorType = hypervisorType;
		this.hypervisorFullName = hypervisorFullName;
		this.managementServerName = managementServerName;
		this.numCpuCores = numCpuCores;
		this.numCpuSockets = numCpuSockets;
		this.memoryCapacityInBytes = memoryCapacityInBytes;
		this.hostInMaintenanceMode = hostInMaintenanceMode;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getClusterUuid() {
		return clusterUuid;
	}

	public String getHypervisorType() {
		return hypervisorType;
	}

	public String getHypervisorFullName() {
		return hypervisorFullName;
	}

	public String getManagementServerName() {
		return managementServerName;
	}

	public Integer getNumCpuCores() {
		return numCpuCores;
	}

	public Integer getNumCpuSockets() {
		return numCpuSockets;
	}

	public Long getMemoryCapacityInBytes() {
		return memoryCapacityInBytes;
	}

	public Boolean isHostInMaintenanceMode() {
		return hostInMaintenanceMode;
	}

	@Override
	public String toString() {
		return "GetDtoApplianceConfigurationNodeDTO{uuid=" + uuid + ", name=" + name + ", hypervisor=" + hypervisorFullName + "}";
	}
}
