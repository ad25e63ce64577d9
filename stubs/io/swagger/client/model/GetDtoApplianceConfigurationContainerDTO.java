// Stand-in for the swagger-generated Nutanix Prism client model: a storage container.
package io.swagger.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a storage container; the constructor copies the given usage statistics into its own
 * insertion-ordered map (a null map throws), and the getter returns that map itself, so callers
 * can change it.
 */
public class GetDtoApplianceConfigurationContainerDTO {

	public enum OnDiskDedupEnum {
		NONE, OFF, POST_PROCESS
	}

	private final String storageContainerUuid;
	private final String clusterUuid;
	private final String name;
	private final OnDiskDedupEnum onDiskDedup;
	private final Boolean compressionEnabled;
	private final Boolean isNutanixManaged;
	private final Map<String, String> usageStats = new LinkedHashMap<>();

	public GetDtoApplianceConfigurationContainerDTO(String storageContainerUuid, String clusterUuid, String name,
			OnDiskDedupEnum onDiskDedup, Boolean compressionEnabled, Boolean isNutanixManaged, Map<String, String> usageStats) {
		this.storageContainerUuid = storageContainerUuid;
		this.clusterUuid = clusterUuid;
		this.name = name;
		this.onDiskDedup = onDiskDedup;
		this.compressionEnabled = compressionEnabled;
		this.isNutanixManaged = isNutanixManaged;
		this.usageStats.putAll(usageStats);
	}

	public String getStorageContainerUuid() {
		return storageContainerUuid;
	}

	public String getClusterUuid() {
		return clusterUuid;
	}

	public String getName() {
		return name;
	}

	public OnDiskDedupEnum getOnDiskDedup() {
		return onDiskDedup;
	}

	public Boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public Boolean isIsNutanixManaged() {
		return isNutanixManaged;
	}

	/** Usage statistics by name, e.g. "storage.user_capacity_bytes". */
	public Map<String, String> getUsageStats() {
		return usageStats;
	}

	@Override
	public String toString() {
		return "GetDtoApplianceConfigurationContainerDTO{uuid=" + storageContainerUuid + ", name=" + name
				+ ", clusterUuid=" + clusterUuid + ", usageStats=" + usageStats + "}";
	}
}
