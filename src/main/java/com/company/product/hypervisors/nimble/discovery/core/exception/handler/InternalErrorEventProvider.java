/*
 * Builds the fallback report for failures that no other provider matched. The alarm is an
 * EventError63 holding the item's localized name and Utils.getDescription of the throwable.
 * createAlert builds that same alarm only to reuse its description as the alert text, then picks
 * an add or edit title.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

@Component
public class InternalErrorEventProvider implements ErrorEventProvider {

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    // The alarm is built before the status check, so an item with neither a pending create nor
    // changes still builds it before FeatureNotSupportedException is thrown.
    String alertDescription = createAlarm(discoveryItem, throwable).getDescription();

    String alertTitle;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    // A pending create wins over other changes.
    if (changeStatus.createIsPending()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title",
        discoveryItem.getDeviceTypeName());
    } else if (changeStatus.hasChanges()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title",
        discoveryItem.getDeviceTypeName());
    } else {
      throw new FeatureNotSupportedException();
    }

    return new Alert(0L, alertTitle, alertDescription);
  }

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    return new EventError63(discoveryItem,
      Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName()),
      Utils.getDescription(throwable));
  }
}
