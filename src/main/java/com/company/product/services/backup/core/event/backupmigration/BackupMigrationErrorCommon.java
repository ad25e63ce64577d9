/*
 * Describes the general migration failure event br.migrate.bm000 for one backup object. Its title
 * uses the failed key rather than the cannot-start key, and its description fills in whatever
 * getReason, inherited from AbstractEvent, returns for the supplied reason. As in the numbered
 * events, lParam holds the repository id and rParam the static repository type uuid.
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
        uuid = "8A9E9EB53A3021E1013A302D946BM00",
        id = "br.migrate.bm000",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationErrorCommon extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private String[] relatedVids;

    // reason is not read directly and only reaches the text through getReason. br and bo are both
    // dereferenced, so they must not be null.
    public BackupMigrationErrorCommon(BackupRepository br, BackupObject bo, String reason) {
        setL7Title("event.federated.br.migrate.bo.failed.title",
                   bo.getName());

        // The description key ends in bm012 although the event id is bm000, so anyone changing the
        // id or the key must keep the localized text in step.
        setL7Description("event.federated.br.migrate.bo.failed.bm012.text",
                         getReason(reason));

        // Assigned last, after both localized strings are set, and never changed by the
        // constructor again.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
