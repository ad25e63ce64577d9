// Stand-in for the swagger-generated Nutanix Prism client: the VM snapshots API of the in-memory
// cluster the client points at.
package io.swagger.client.api;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nutanix.v2.ApiClient2;

public class SnapshotsApi {

	/** Snapshot uuids per cluster address. */
	private static final Map<String, Set<String>> SNAPSHOTS = new ConcurrentHashMap<>();

	private final ApiClient2 apiClient;

	public SnapshotsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * DELETE /snapshots/{uuid}. Returns whether the snapshot existed; deleting a snapshot that is
	 * gone already is not an error.
	 */
	public boolean deleteSnapshot(String uuid) {
		apiClient.debug("DELETE /snapshots/" + uuid);
		Set<String> snapshots = SNAPSHOTS.computeIfAbsent(apiClient.getHost().toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet());
		return snapshots.remove(uuid);
	}
}
