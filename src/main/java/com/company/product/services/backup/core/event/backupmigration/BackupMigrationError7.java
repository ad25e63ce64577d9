/*
 * Describes the error event br.migrate.bm007 for a backup object whose migration cannot start. It
 * shares its title key with the other cannot-start events and names the repository's transporter
 * host in the bm007 description text. The repository id goes into lParam, and the static rParam
 * gives the backup repository resource type.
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
        uuid = "8A9E9EB53A3021E1013A302D946BM007",
        id = "br.migrate.bm007",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError7 extends AbstractEvent implements ParameterAware {
    // Because an explicit getLParam exists below, Lombok does not generate one, but it still adds
    // a setter that returns this for chaining.
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // Dereferences br, br.getTransporterHost() and bo, so passing null for any of them throws
    // before lParam is set.
    public BackupMigrationError7(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title",
                   bo.getName());

        setL7Description("event.federated.br.migrate.bo.cannot.start.bm007.text", br.getTransporterHost().getName());

        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
