/*
 * Builds a persistent event telling that an automatic update skipped an operation on a scheduled
 * repository. It carries only localized text and sets no id parameters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "99600B27B3794D05A602B7E85CE7CF14", id = "skip.scheduled.repository",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ProductUpdateSkipScheduledRepositoryEvent extends AbstractEvent {
  public ProductUpdateSkipScheduledRepositoryEvent(String operationName, String repositoryName) {
    setL7Title("autoupdate.skip.scheduled.repository.event.title");
    // The operation and repository names are passed as plain strings, and the entity type is
    // passed as a fixed i18n key.
    setL7Description("autoupdate.skip.scheduled.repository.event.text",
        operationName, repositoryName, i18nKey("common.type.br"));
  }
}
