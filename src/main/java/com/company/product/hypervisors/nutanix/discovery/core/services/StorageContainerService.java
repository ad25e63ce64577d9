/*
 * Keeps the local records of a Nutanix cluster's storage containers in step with the API and picks
 * a container for placement. discover upserts a container from an API DTO, matched by UUID within
 * a discovery item, and attaches its parent cluster. refresh reloads one container through an API
 * client built from its cluster and falls back to marking it inaccessible. Both paths share
 * updateProperties, which maps usage statistics and flags onto the entity. The selection method
 * compares the stored free space of containers not flagged as Nutanix-managed.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import java.util.List;
import java.util.Map;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StorageContainerService {
    /**
     * Discovery alerter, used for start and end progress messages and for logging refresh
     * failures.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Used only to resolve a container's parent cluster by UUID.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Keys in the usage stats of a storage container
     */
    private static final String STORAGE_CAPACITY_BYTES          = "storage.user_capacity_bytes",
                                STORAGE_FREE_BYTES              = "storage.user_free_bytes",
                                COMPRESSION_RATIO               = "data_reduction.compression.saving_ratio_ppm",
                                DEDUPLICATION_RATIO             = "data_reduction.dedup.saving_ratio_ppm";

/*
    ###################################
    COMMON
    ###################################
 */

    public List<StorageContainer> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            // The "cluster" alias lets the filter reach cluster.discoveryItem, so UUIDs are unique
            // only per discovery item; several rows make discover fail.
            return gr.getMultipleByAttribute(StorageContainer.class, Restriction.withAlias("cluster"),
                    "cluster.discoveryItem", discoveryItem, "uuid", uuid);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<StorageContainer> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(StorageContainer.class, null, "cluster", cluster);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Filters on nutanixManaged = false; this list is the candidate set for
     * getAvailableStorageContainerWhichHasMostFreeSpace.
     */
    public List<StorageContainer> getNotNutanixManagedByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(StorageContainer.class, null,
                    "cluster", cluster, "nutanixManaged", false);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void removeByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        try {
            // Bulk delete of every container whose cluster is in the given list; nothing is loaded
            // first.
            gr.removeByAttribute(StorageContainer.class, null, "cluster", clusters);
        }
        catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

/*
    ###################################
    DISCOVERY
    ###################################
 */

    /**
     * Creates or updates the storage container given in the request and saves it in the local database
     *
     */
    public StorageContainer discover(DiscoverStorageContainerRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoApplianceConfigurationContainerDTO nutanixStorageContainer = request.getStorageContainer();
            RefreshContext context = request.getRefreshContext();
            // Unlike host discovery, the discovery item is used as given, without reattaching it
            // to the session.
            NutanixDiscoveryItem di = context.getDiscoveryItem();

            String name = nutanixStorageContainer.getName();
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.storage.container.start", name, nutanixStorageContainer.toString());
            String uuid = nutanixStorageContainer.getStorageContainerUuid();

            // get existing
            List<StorageContainer> storageContainerList = getByUuid(context.getDiscoveryItem(), uuid);

            // create record
            StorageContainer storageContainer;
            // Upsert by UUID: no match creates a new container stamped with the refresh timestamp
            // as added, one match is updated in place, and several matches throw.
            if (storageContainerList.isEmpty()) {
                storageContainer = new StorageContainer()
                        .setUuid(uuid)
                        .setAdded(context.getTimestamp());
            }
            else if (storageContainerList.size() == 1) {
                storageContainer = storageContainerList.get(0);
            }
            else {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.storage.container.duplicate.uuid", uuid));
            }

            // get cluster
            NutanixCluster cluster = getParentCluster(nutanixStorageContainer.getClusterUuid(), context.getDiscoveryItem());

            // The cluster is set here because updateProperties overwrites name, flags, stats,
            // timestamp and condition but never the cluster or the UUID.
            storageContainer
                    .setCluster(cluster)
            ;

            // The updated time set inside comes from the current clock, not from the context's
            // refresh timestamp that the added time uses.
            updateProperties(storageContainer, nutanixStorageContainer);

            // Save and end log run inside gr.write. The method returns the instance it passed to
            // save, not the value gr.save returns, which refresh returns instead.
            gr.write(() -> {
                gr.save(storageContainer);
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.storage.container.end", name, storageContainer.toString());
            });
            return storageContainer;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Reloads a storage container from the API and saves it in the local DB;
     * marks it inaccessible if that fails
     *
     * @return Updated storage container
     */
    public Storage refresh(StorageContainer storageContainer) throws NutanixDiscoveryServiceException {
        try {
            // Reattached before reading the cluster, which is what NutanixUtils.createApiClient
            // builds the client from.
            storageContainer = gr.reattach(storageContainer);
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, storageContainer.getCluster());
            StorageContainersApi storageContainersApi = new StorageContainersApi(apiClient);

            // load API object
            GetDtoApplianceConfigurationContainerDTO nutanixStorageContainer = storageContainersApi.getContainer(storageContainer.getUuid(), null);

            // update properties
            updateProperties(storageContainer, nutanixStorageContainer);

            // save and return
            return (Storage) gr.save(storageContainer);
        }
        catch (Exception t) {
            // Any Exception from reattach, client creation, the API call or the save is logged and
            // turned into an INACCESSIBLE save instead of propagating. If markInaccessible itself
            // throws, the next catch clause does not see it. storageContainer here is the
            // reattached instance only if reattach succeeded.
            alerter.error(t);
            return markInaccessible(storageContainer);
        }
        catch (Throwable t) {
            // Reached only by Throwables that are not Exceptions, that is, Errors.
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Maps one API DTO onto the entity. The usage stats are a string map read through NutanixUtils
     * helpers with the key constants above. A missing capacity is stored as 0, and a missing or
     * non-positive free space is clamped to 0; for example, -5 becomes 0. It always resets the
     * condition to NORMAL and stamps the current time.
     */
    private void updateProperties(StorageContainer storageContainer, GetDtoApplianceConfigurationContainerDTO nutanixStorageContainer) {
        // stats
        Map<String, String> usageStats = nutanixStorageContainer.getUsageStats();
        // Only the POST_PROCESS on-disk dedup mode counts as deduplicated. Any other value,
        // including null, gives false because the enum is compared by reference.
        boolean deduplicated = nutanixStorageContainer.getOnDiskDedup() == GetDtoApplianceConfigurationContainerDTO.OnDiskDedupEnum.POST_PROCESS;
        Long capacity = NutanixUtils.getLongValue(usageStats, STORAGE_CAPACITY_BYTES);
        Long freeSpace = NutanixUtils.getLongValue(usageStats, STORAGE_FREE_BYTES);
        freeSpace = (freeSpace != null && freeSpace > 0) ? freeSpace : 0L;

        // populate
        storageContainer
                .setName(nutanixStorageContainer.getName())
                .setCompressed(nutanixStorageContainer.isCompressionEnabled())
                .setCompressionRatio(NutanixUtils.getIntegerValue(usageStats, COMPRESSION_RATIO))
                .setDeduplicated(deduplicated)
                .setDeduplicationRatio(NutanixUtils.getIntegerValue(usageStats, DEDUPLICATION_RATIO))
                .setCapacity((capacity == null) ? 0L : capacity)
                .setFreeSpace(freeSpace)
                .setNutanixManaged(Boolean.TRUE.equals(nutanixStorageContainer.isIsNutanixManaged()))
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setCondition(Hierarchical.CONDITION.NORMAL);
    }

    /**
     * Changes only the timestamp and condition; capacity, free space and ratios keep their last
     * refreshed values, and the saved result is returned to refresh.
     */
    private Storage markInaccessible(StorageContainer storageContainer) {
        storageContainer.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        return (Storage) gr.save(storageContainer);
    }

    /**
     * Same rule as in discovery for hosts: exactly one cluster per UUID within the discovery item,
     * and zero or several matches throw distinct messages.
     */
    private NutanixCluster getParentCluster(String clusterUuid, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        List<NutanixCluster> clusterList = clusterService.getByUuid(discoveryItem, clusterUuid);

        if (clusterList.isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.storage.container.unknown.cluster"));
        }
        else if (clusterList.size() != 1) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.storage.container.duplicate.cluster"));
        }
        return clusterList.get(0);
    }

    // ------------------------- Storage container selection

    /**
     * Returns the accessible, not Nutanix-managed storage container of the specified cluster
     * which has the most free space, or null if there is none.
     */
    @Transactional(readOnly = true)
    public StorageContainer getAvailableStorageContainerWhichHasMostFreeSpace(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        // Runs in a read-only transaction; the containers are only read, never saved.
        try {
            List<StorageContainer> storageContainers = getNotNutanixManagedByCluster(cluster);

            StorageContainer bestCandidateStorageContainer = null;
            // Starting at 0 does not exclude empty containers, because the null check below lets
            // the first accessible container become the candidate whatever its free space.
            Long bestCandidateFreeSpace = 0L;

            for (StorageContainer storageContainer : storageContainers) {
                // Containers whose isAccessible returns false are never candidates, however much
                // free space they report.
                if (!storageContainer.isAccessible()) {
                    continue;
                }
                Long storageFreeSpace = storageContainer.getFreeSpace();
                // A later container replaces the candidate only with strictly more free space, so
                // ties keep the earlier one; for example, free spaces 100, 300, 300 select the
                // second container.
                if ((bestCandidateStorageContainer != null)
                        && (bestCandidateFreeSpace >= storageFreeSpace)) {
                    continue;
                }
                bestCandidateStorageContainer = storageContainer;
                bestCandidateFreeSpace = storageFreeSpace;
            }
            return bestCandidateStorageContainer;
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
