/*
 * Builds the report for a discovery item whose system version was rejected. The alarm is a
 * VersionNotSupportedAlarm built from the item alone, and the alert depends on the item's change
 * status.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.event.VersionNotSupportedAlarm;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class SystemNotSupportedErrorProvider implements ErrorEventProvider {

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    // The null start value is always replaced or the method throws, so a null alert is never
    // returned.
    Alert alert = null;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    // The adding title and text take no arguments, while the editing title names the device type.
    // With neither a pending create nor changes, FeatureNotSupportedException is thrown.
    if (changeStatus.createIsPending()) {
      alert = new Alert(0L,
        Lang.get("hpe.nimble.event.discovery.item.version.not.supported.adding.title"),
        Lang.get("hpe.nimble.event.discovery.item.version.not.supported.adding.content"));
    } else if (changeStatus.hasChanges()) {
      alert = new Alert(0L, Lang.get("hpe.nimble.event.di.cannot.edit.title",
        discoveryItem.getDeviceTypeName()), Lang.get(
        "hpe.nimble.event.discovery.item.version.not.supported.editing.content"));
    } else {
      throw new FeatureNotSupportedException();
    }

    return alert;
  }

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    return new VersionNotSupportedAlarm(discoveryItem);
  }
}
