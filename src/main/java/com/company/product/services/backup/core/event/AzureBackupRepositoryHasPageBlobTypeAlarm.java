/*
 * Builds a persistent, unique warning about one repository. The constructor fills the localized
 * title and description from the repository's desired name and inventory id, and records the
 * repository id. Through ParameterAware, lParam (the repository id) and rParam (the repository
 * type key) identify the repository the event refers to.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Warning that an Azure Blob repository stores its data in page blobs, which cost more and do not
 * support immutability; a new repository should use block blobs.
 */
@EventObject(uuid = "0BBE1DBB0F0242CE8CB271924ADE83C4", id = "azure.br.page.blob", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class AzureBackupRepositoryHasPageBlobTypeAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // This field is static and set once when the class loads, so every instance reports the same
    // repository type key.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public AzureBackupRepositoryHasPageBlobTypeAlarm(BackupRepository br) {
        // The title and the description use getNameDesired, not getName, so they show the
        // repository's desired name.
        setL7Title("event.azure.br.page.blob.title", br.getNameDesired());
        setL7Description("event.azure.br.page.blob.text", InventoryTypeService.toVid(br), br.getNameDesired());
        // br must not be null, because the constructor dereferences it before this line.
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
