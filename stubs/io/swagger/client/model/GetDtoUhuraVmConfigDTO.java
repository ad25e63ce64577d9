// Stand-in for the swagger-generated Nutanix Prism client model: the configuration of a created VM (its uuid and name).
package io.swagger.client.model;

public class GetDtoUhuraVmConfigDTO {

	private final String uuid;
	private final String name;

	public GetDtoUhuraVmConfigDTO(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "{uuid=" + uuid + ", name=" + name + "}";
	}
}
