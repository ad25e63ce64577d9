// Stand-in for the swagger-generated Nutanix Prism client model: the NIC specification of a VM to create (the network
// it is on and, for a static configuration, the address it is given).
package io.swagger.client.model;

public class CreateDtoAcropolisVMNicSpecDTO {

	private String networkUuid;
	private String requestedIpAddress;

	public String getNetworkUuid() {
		return networkUuid;
	}

	public CreateDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) {
		this.networkUuid = networkUuid;
		return this;
	}

	public String getRequestedIpAddress() {
		return requestedIpAddress;
	}

	public CreateDtoAcropolisVMNicSpecDTO requestedIpAddress(String requestedIpAddress) {
		this.requestedIpAddress = requestedIpAddress;
		return this;
	}

	@Override
	public String toString() {
		return "{networkUuid=" + networkUuid + ", requestedIpAddress=" + requestedIpAddress + "}";
	}
}
