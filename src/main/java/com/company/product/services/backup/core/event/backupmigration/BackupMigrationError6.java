/*
 * Describes the error event br.migrate.bm006, raised when a backup object's migration cannot
 * start. The constructor puts the object's name into a localized title and the name of the
 * repository's transporter host into the description, then keeps the repository id in lParam,
 * which callers read through the ParameterAware getters together with rParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D946BM006",
        id = "br.migrate.bm006",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError6 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so the class-level Lombok annotations make no accessor for it, and every instance
    // reports the same backup repository type uuid.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // br, its transporter host and bo are all dereferenced here, so none of them may be null.
    public BackupMigrationError6(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title",
                   bo.getName());

        setL7Description("event.federated.br.migrate.bo.cannot.start.bm006.text", br.getTransporterHost().getName());

        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
