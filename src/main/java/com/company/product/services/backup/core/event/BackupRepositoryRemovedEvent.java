/*
 * Builds a persistent event reporting that a backup repository was removed. Its text states
 * whether a requested destroy or detach actually happened, and it keeps the repository id and
 * uuid, which Lombok exposes through getters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E870000", id = "br.removed",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryRemovedEvent extends AbstractEvent {
  @Getter
  private Long backupRepositoryId;
  @Getter
  private String backupRepositoryUuid;

  public BackupRepositoryRemovedEvent(final Long id, final String uuid, final String name, final boolean destroyRequested, final boolean wasDestroyed,
                                      final boolean detachRequested, final boolean wasDetached) {
    this.backupRepositoryId = id;
    this.backupRepositoryUuid = uuid;

    setL7Title("event.br.removed.title");
    // Destroy clause: text.1 if destroy was requested and done, text.3 if requested but not done,
    // text.2 if not requested. Detach clause: text.4 or text.5 by wasDetached when detach was
    // requested, otherwise an empty string. Example: destroyRequested=true, wasDestroyed=false,
    // detachRequested=false gives text.3 and an empty clause.
    setL7Description("event.br.removed.text", name,
        destroyRequested ?
            i18nKey(wasDestroyed ? "event.br.removed.text.1" : "event.br.removed.text.3") :
            i18nKey("event.br.removed.text.2"),
        detachRequested ?
            i18nKey(wasDetached ? "event.br.removed.text.4" : "event.br.removed.text.5") :
            "");
  }
}
