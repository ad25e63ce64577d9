/*
 * Builds a dismissible, unique, persistent notification built from plain values rather than a
 * repository object. The caller supplies both parameters: the left is an entity id and the right
 * is spId. ParameterAware exposes these two parameters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.PrettyDate;

@EventObject(uuid = "7741625B79C647F39B5ECEF388D63E65", id = "error404",
    isTransient = false, dismissible = true, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError404 extends AbstractEvent implements ParameterAware {
  // Both parameters are instance fields taken unchanged from the constructor, so either can be
  // null if the caller passes null.
  private Long lParam, rParam;

  public EventError404(Long id, Long spId, String name, PrettyDate timestamp, I18nKey initiatedBy) {
    // The timestamp appears in both title and description. initiatedBy arrives already as an i18n
    // key.
    setL7Title("notification.error404.title", timestamp);
    setL7Description("notification.error404.text", timestamp, name, initiatedBy);

    this.lParam = id;
    this.rParam = spId;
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
