// Stand-in for the swagger-generated Nutanix Prism client model: a virtual network (GET /networks/).
package io.swagger.client.model;

public class GetDtoUhuraNetworkConfigDTO {

	private final String uuid;
	private final String name;
	private final Integer vlanId;

	public GetDtoUhuraNetworkConfigDTO(String uuid, String name, Integer vlanId) {
		this.uuid = uuid;
		this.name = name;
		this.vlanId = vlanId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public Integer getVlanId() {
		return vlanId;
	}
}
