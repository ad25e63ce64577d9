/*
 * Turns one Azure discovery item into a list of blob container records and matches that list
 * against the stored one. discover first reads the storage account through Resource Manager and
 * writes its kind and access tier onto the item. It then lists the containers with a blob client
 * built from the same credentials and reports progress to the discovery service. compare pairs
 * containers by the uuid that createUuid builds, so that uuid is the identity both steps share.
 * The class holds no state beyond one constant, and all of its methods are static.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.storage.models.AccessTier;
import com.azure.resourcemanager.storage.models.Kind;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobContainerItemProperties;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureAccountTypeException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureSubscriptionNotEnabledException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Discovery of an Azure storage account: its kind and access tier through Azure Resource Manager
 * (when the application has a role that lets it read them), and its blob containers through the
 * blob service.
 */
public final class DiscoveryUtils {

    /**
     * Joins the storage account name and the container name in container uuids. Changing it
     * changes every uuid, so stored containers would no longer match newly discovered ones in
     * compare.
     */
    private static final String UUID_SEPARATOR = "_";

    private DiscoveryUtils() {
    }

    /**
     * A disabled subscription and a storage account kind without blob containers stop the
     * discovery. Without a role on the account its kind stays unknown and the containers are still
     * listed. Progress reaches 30 after the account and 100 after the containers.
     */
    public static AzureDiscoveryContext discover(AzureDiscoveryItem di,
                                                 HypervisorDiscoveryService hypervisorDiscoveryService,
                                                 DateTime timestamp,
                                                 Alerter alerter)
            throws HypervisorDiscoveryServiceException, AzureSubscriptionNotEnabledException, AzureAccountTypeException {
        // Runs first because it throws for a disabled subscription or for a kind without blob
        // containers before any container is listed. It also fills in the item's kind and access
        // tier.
        readStorageAccount(di, alerter);
        hypervisorDiscoveryService.setProgress(di, 30);

        // The blob client uses the item's own account name and credentials, so listing does not
        // depend on whether Resource Manager could read the account.
        BlobServiceClient client = AzureBlobUtils.createAzureBlobClient(di.getStorageAccount(), di.getTenantId(),
                di.getClientId(), di.getClientSecret());
        List<AzureBlobContainer> containers = new ArrayList<>();
        for (BlobContainerItem item : AzureBlobUtils.getListAzureBlobContainers(client)) {
            // Only Boolean.TRUE skips a container, so a null deleted flag counts as not deleted.
            if (Boolean.TRUE.equals(item.isDeleted())) {
                continue;
            }
            // Every container of one run gets the same timestamp as both added and updated. Its
            // uuid is the key compare matches on later: account "acct" with container "logs" gives
            // "acct_logs".
            AzureBlobContainer container = new AzureBlobContainer()
                    .setUuid(createUuid(di, item.getName()))
                    .setName(item.getName())
                    .setUrl(client.getBlobContainerClient(item.getName()).getBlobContainerUrl())
                    .setType(AzureBlobContainer.TYPE.AZURE_BLOB_CONTAINER)
                    .setSupportObjectLock(isObjectLockSupported(item.getProperties()))
                    .setDiscoveryItem(di)
                    .setAdded(timestamp)
                    .setUpdated(timestamp);
            container.setCondition(Hierarchical.CONDITION.NORMAL);
            containers.add(container);
            // Logs each kept container with its name and URL, prefixed by the item.
            alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.container.found", item.getName(), container.getUrl());
        }
        hypervisorDiscoveryService.setProgress(di, 100);

        AzureDiscoveryContext context = new AzureDiscoveryContext();
        // The context holds only the containers. The kind and access tier travel on the item
        // itself.
        context.setAzureBlobContainers(containers);
        return context;
    }

    /**
     * Insert holds new containers without a stored match, delete the stored ones no longer found,
     * update the stored ones found again, refreshed from the new discovery.
     */
    public static AzureComparedContext compare(AzureDiscoveryContext newContext, AzureDiscoveryContext initialContext, Alerter alerter) {
        List<AzureBlobContainer> insert = new ArrayList<>();
        List<AzureBlobContainer> update = new ArrayList<>();
        List<AzureBlobContainer> delete = new ArrayList<>();
        // A discovered container counts as new only when no stored container carries its uuid.
        for (AzureBlobContainer newContainer : newContext.getAzureBlobContainers()) {
            if (find(initialContext.getAzureBlobContainers(), newContainer.getUuid()) == null) {
                insert.add(newContainer);
            }
        }
        // Each stored container goes either to delete or to update. On update the stored instance
        // is kept and overwritten with the new values. Its added timestamp is not copied, so it
        // keeps its first one.
        for (AzureBlobContainer oldContainer : initialContext.getAzureBlobContainers()) {
            AzureBlobContainer newContainer = find(newContext.getAzureBlobContainers(), oldContainer.getUuid());
            if (newContainer == null) {
                delete.add(oldContainer);
            } else {
                oldContainer.setName(newContainer.getName())
                        .setUrl(newContainer.getUrl())
                        .setSupportObjectLock(newContainer.getSupportObjectLock())
                        .setUpdated(newContainer.getUpdated());
                // A stored container that is found again goes back to NORMAL, whatever condition
                // it had before.
                oldContainer.setCondition(Hierarchical.CONDITION.NORMAL);
                update.add(oldContainer);
            }
        }
        // Example: stored acct_x and acct_y, found acct_y and acct_z. Insert then gets acct_z,
        // update gets acct_y and delete gets acct_x.
        return new AzureComparedContext()
                .setInsertContext(toContext(insert))
                .setUpdateContext(toContext(update))
                .setDeleteContext(toContext(delete));
    }

    /**
     * Format storageAccount_containerName.
     */
    public static String createUuid(AzureDiscoveryItem di, String containerName) {
        // String concatenation turns a null storage account into the text "null" in front of the
        // separator.
        return di.getStorageAccount() + UUID_SEPARATOR + containerName;
    }

    /**
     * Sets the kind and access tier of the storage account on the item. Resource Manager failures
     * other than a disabled subscription only leave them unknown.
     */
    private static void readStorageAccount(AzureDiscoveryItem di, Alerter alerter)
            throws AzureSubscriptionNotEnabledException, AzureAccountTypeException {
        AzureResourceManager manager;
        StorageAccount storageAccount;
        try {
            manager = AzureBlobUtils.createAzureResourceManager(di.getTenantId(), di.getClientId(), di.getClientSecret());
            if (!AzureBlobUtils.isSubscriptionEnabled(manager)) {
                // The exception carries the current subscription's display name.
                throw new AzureSubscriptionNotEnabledException(manager.getCurrentSubscription().displayName());
            }
            storageAccount = AzureBlobUtils.getStorageAccount(manager, di.getStorageAccount());
        } catch (AzureSubscriptionNotEnabledException e) {
            throw e;
        } catch (Exception e) {
            alerter.l7warn("azure.services.discovery.storage.account.unreadable", di.getStorageAccount(), e.getMessage());
            di.setStorageAccountType(null);
            di.setAccessTier(null);
            return;
        }
        // If Resource Manager returns no account, kind and tier are also left unknown, and no
        // warning is logged.
        if (storageAccount == null) {
            di.setStorageAccountType(null);
            di.setAccessTier(null);
            return;
        }
        di.setStorageAccountType(toStorageAccountType(storageAccount.kind()));
        // An unmapped or null kind ends discovery. The message is the kind's text, or "null" when
        // the kind is null.
        if (di.getStorageAccountType() == null) {
            throw new AzureAccountTypeException(String.valueOf(storageAccount.kind()));
        }
        // The tier is read only after the kind is accepted. When the kind is rejected, the item
        // keeps the tier set by an earlier run.
        di.setAccessTier(toAccessTier(storageAccount.accessTier()));
    }

    /**
     * Four kinds map one to one. Any other kind, and null, gives null, which readStorageAccount
     * treats as an account without blob containers.
     */
    private static AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE toStorageAccountType(Kind kind) {
        if (Kind.STORAGE.equals(kind)) {
            return AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE;
        } else if (Kind.STORAGE_V2.equals(kind)) {
            return AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE_V2;
        } else if (Kind.BLOB_STORAGE.equals(kind)) {
            return AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOB_STORAGE;
        } else if (Kind.BLOCK_BLOB_STORAGE.equals(kind)) {
            return AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOCK_BLOB_STORAGE;
        }
        return null;
    }

    /**
     * The SDK tier's text is matched without regard to case against the constant names. For
     * example, "Hot" would match a constant named HOT. A tier with no match gives null.
     */
    private static AzureDiscoveryItem.ACCESS_TIER toAccessTier(AccessTier accessTier) {
        if (accessTier == null) {
            return null;
        }
        for (AzureDiscoveryItem.ACCESS_TIER tier : AzureDiscoveryItem.ACCESS_TIER.values()) {
            if (tier.name().equalsIgnoreCase(accessTier.toString())) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Containers with version-level immutability (or an immutability policy) keep their blobs
     * locked.
     */
    private static boolean isObjectLockSupported(BlobContainerItemProperties properties) {
        // Null properties or null flags count as no lock, because only Boolean.TRUE passes.
        return properties != null
                && (Boolean.TRUE.equals(properties.isImmutableStorageWithVersioningEnabled())
                || Boolean.TRUE.equals(properties.isHasImmutabilityPolicy()));
    }

    private static AzureDiscoveryContext toContext(List<AzureBlobContainer> containers) {
        AzureDiscoveryContext context = new AzureDiscoveryContext();
        context.setAzureBlobContainers(containers);
        return context;
    }

    /**
     * Linear search using Objects.equals, so a null uuid matches another null uuid. If uuids
     * repeat, the first match wins.
     */
    private static AzureBlobContainer find(List<AzureBlobContainer> containers, String uuid) {
        for (AzureBlobContainer container : containers) {
            if (Objects.equals(container.getUuid(), uuid)) {
                return container;
            }
        }
        return null;
    }
}
