// Stand-in for the swagger-generated Nutanix Prism client model: a cluster.
package io.swagger.client.model;

public class GetDtoApplianceConfigurationClusterDTO {

	private final String uuid;
	private final String name;
	private final String version;

	public GetDtoApplianceConfigurationClusterDTO(String uuid, String name, String version) {
		this.uuid = uuid;
		this.name = name;
		this.version = version;
	}

	/** AOS version of the cluster, e.g. "6.5.2". */
	public String getVersion() {
		return version;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}
}
