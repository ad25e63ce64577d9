/*
 * Builds a transient, non-unique info event for the end of an attach of one repository. Besides
 * the repository id (lParam) and the repository type key (rParam), it keeps the repository object
 * itself so that listeners can act on it directly.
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
 * An attach of the repository ended (successfully or not); listeners sync the repository to the
 * tenants it is assigned to. Not shown to the user.
 */
@EventObject(uuid = "AE6B3EBA51F2485A9B66F47990856F19", id = "br.attaching.finish", isTransient = true, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryAttachingFinishEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // The repository object is kept as well as its id, so listeners can read it through getBr
    // without loading it again.
    private final BackupRepository br;

    public BackupRepositoryAttachingFinishEvent(BackupRepository br) {
        this.br = br;
        setL7Title("event.br.attaching.finish.title", br.getName());
        setL7Description("event.br.attaching.finish.text", InventoryTypeService.toVid(br), br.getName());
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

    // Returns the same object that was passed to the constructor.
    public BackupRepository getBr() {
        return br;
    }
}
