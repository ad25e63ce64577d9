/*
 * Describes the error event br.migrate.bm008 for a backup object whose migration cannot start.
 * Unlike bm006 and bm007, its description key takes no arguments, so the repository only supplies
 * the id stored in lParam. rParam is a static backup repository type uuid shared by every
 * instance.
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
        uuid = "8A9E9EB53A3021E1013A302D946BM008",
        id = "br.migrate.bm008",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError8 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Class-level Lombok @Getter and @Setter skip static fields, so only the explicit getRParam
    // exposes this value.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    public BackupMigrationError8(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title",
                   bo.getName());

        // No format arguments are passed, so the localized text for this key cannot refer to the
        // repository or the object.
        setL7Description("event.federated.br.migrate.bo.cannot.start.bm008.text");

        // br is still required even though the description does not use it, because its id is the
        // only value recorded here.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
