package com.company.product.hypervisors.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.StandInTrust;
import com.company.product.hypervisors.azure.discovery.core.AzureDiscoveryService;
import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.azure.discovery.facade.AzureDiscoveryFacade;
import com.company.product.hypervisors.azure.inventory.facade.collector.AzureInventoryCollector;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.settings.core.SettingsService;

import standins.azure.AzureStandInServer;

/**
 * Behind the licence check of AzureDiscoveryFacade.create: an Azure storage account added and refreshed through
 * the discovery service as the facade does, against a local stand-in of the sign-in, Resource Manager and blob service
 * (pointed at by -Dazure.login.endpoint, -Dazure.management.endpoint and the blob endpoint setting; its certificate
 * trusted for the test): the account's kind and access tier and its containers are stored, a container gone from the
 * account goes from the inventory.
 */
class AzureDiscoveryBehindLicenceTest {

    @Test
    void refreshStoresTheContainersOfTheStorageAccount() throws Exception {
        AzureStandInServer azure = new AzureStandInServer();
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        System.setProperty("azure.login.endpoint", azure.url() + "/");
        System.setProperty("azure.management.endpoint", azure.url() + "/");
        String blobs = azure.url() + "/%s";
        AzureDiscoveryItem[] item = new AzureDiscoveryItem[1];
        ProgramInside.system(() -> {
            settings.setValues("system.azure.override.blob.endpoint", blobs);
            return null;
        });
        for (long end = System.currentTimeMillis() + 30_000; !blobs.equals(AzureBlobUtils.overriddenBlobEndpoint)
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        try (StandInTrust trust = new StandInTrust(azure.trustStore(Files.createTempFile(Path.of("").toAbsolutePath(), "azure-trust", ".p12")))) {
            String account = "backup" + System.nanoTime() % 100000000L;
            azure.addApplication("tenant-1", "app-1", "app-secret");
            azure.addStorageAccount(account, "StorageV2", "Cool");
            azure.addContainer(account, "daily", false);
            azure.addContainer(account, "locked", true);
            AzureDiscoveryService service = ProgramInside.bean(AzureDiscoveryService.class);
            AzureDiscoveryItem di = item[0] = ProgramInside.system(() -> service.create(new CreateAzureDiscoveryItemRequest().setName(account)
                    .setStorageAccount(account).setTenantId("tenant-1").setClientId("app-1").setClientSecret("app-secret")));
            AzureDiscoveryItem stored = refresh(di);
            assertEquals(Stateful.STATE.OK, stored.getState(), String.valueOf(stored.getStateInfo().getAlert()));
            assertEquals("STORAGE_V2 COOL", stored.getStorageAccountType() + " " + stored.getAccessTier());
            assertEquals("[daily false " + azure.url() + "/" + account + "/daily, locked true " + azure.url() + "/" + account + "/locked]",
                    containers(stored).toString());

            azure.removeContainer(account, "daily");
            assertEquals("[locked true " + azure.url() + "/" + account + "/locked]", containers(refresh(stored)).toString());
        } finally {
            // the account goes (no later periodic refresh calls Azure's own addresses)
            ProgramInside.system(() -> {
                if (item[0] != null) {
                    ProgramInside.bean(AzureDiscoveryService.class).remove(ProgramInside.bean(GenericResolver.class)
                            .get(AzureDiscoveryItem.class, item[0].getId()));
                }
                settings.setValues("system.azure.override.blob.endpoint", "");
                return null;
            });
            System.clearProperty("azure.login.endpoint");
            System.clearProperty("azure.management.endpoint");
            azure.stop();
        }
    }

    /**
     * An account locked against edits (preventModification) is still shown and listed by the console's read actions.
     */
    @Test
    void aLockedAccountIsShownAndListed() throws Exception {
        String account = "locked" + System.nanoTime() % 100000000L;
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AzureDiscoveryItem di = ProgramInside.system(() -> {
            AzureDiscoveryItem created = ProgramInside.bean(AzureDiscoveryService.class).create(new CreateAzureDiscoveryItemRequest()
                    .setName(account).setStorageAccount(account).setTenantId("tenant-1").setClientId("app-1").setClientSecret("app-secret"));
            gr.write(() -> gr.save(gr.reattach(created).setPreventModification(true)));
            return created;
        });
        try {
            AzureDiscoveryFacade facade = ProgramInside.bean(AzureDiscoveryFacade.class);
            assertEquals(account, ProgramInside.system(() -> facade.getDiscoveryItem(di.getId())).getStorageAccount());
            assertTrue(ProgramInside.system(() -> facade.getDiscoveryItems()).getItems().stream()
                    .anyMatch(item -> account.equals(item.getStorageAccount())));
        } finally {
            ProgramInside.system(() -> {
                ProgramInside.bean(AzureDiscoveryService.class).remove(gr.get(AzureDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    /**
     * The blob environment view collected without a root lists the storage accounts at its top.
     */
    @Test
    void theBlobEnvironmentViewListsTheAccounts() throws Exception {
        String account = "listed" + System.nanoTime() % 100000000L;
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AzureDiscoveryItem di = ProgramInside.system(() -> ProgramInside.bean(AzureDiscoveryService.class).create(new CreateAzureDiscoveryItemRequest()
                .setName(account).setStorageAccount(account).setTenantId("tenant-1").setClientId("app-1").setClientSecret("app-secret")));
        try {
            AzureInventoryCollector collector = ProgramInside.bean(AzureInventoryCollector.class);
            assertTrue(ProgramInside.system(() -> collector.collect(new CollectInventoryRequest()
                    .setViewType(ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT))).stream()
                    .anyMatch(node -> account.equals(node.getName())));
        } finally {
            ProgramInside.system(() -> {
                ProgramInside.bean(AzureDiscoveryService.class).remove(gr.get(AzureDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    private static AzureDiscoveryItem refresh(AzureDiscoveryItem di) throws Exception {
        return ProgramInside.system(() -> {
            ProgramInside.bean(AzureDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di).setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(AzureDiscoveryItem.class, di.getId());
        });
    }

    private static List<String> containers(AzureDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> names = new ArrayList<>();
        gr.read(() -> gr.getMultipleByAttribute(AzureBlobContainer.class, null, "discoveryItem", gr.get(AzureDiscoveryItem.class, di.getId()))
                .forEach(c -> names.add(c.getName() + " " + c.getSupportObjectLock() + " " + c.getUrl())));
        names.sort(null);
        return names;
    }
}
