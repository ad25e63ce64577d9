/*
 * Builds the report for a discovery item whose host could not be reached. Both the alarm, an
 * EventError260, and the alert carry the item's host and device type name, while the alert's title
 * and text follow the item's change status.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError260;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class ServerCannotConnectEventProvider implements ErrorEventProvider {

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    // Host and display name fill the message placeholders in that order, host first, for both the
    // adding and the editing text.
    String host = discoveryItem.getHost();

    String alertTitle;
    String alertDescription;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    String deviceTypeDisplayName = discoveryItem.getDeviceTypeName();
    // A pending create takes precedence over other changes; with neither, no alert is made and
    // FeatureNotSupportedException is thrown.
    if (changeStatus.createIsPending()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title", deviceTypeDisplayName);
      alertDescription = Lang.get("hpe.nimble.event.discovery.item.server.disconnect.adding.content",
        host, deviceTypeDisplayName);
    } else if (changeStatus.hasChanges()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", deviceTypeDisplayName);
      alertDescription = Lang.get("hpe.nimble.event.discovery.item.server.disconnect.editing.content",
        host, deviceTypeDisplayName);
    } else {
      throw new FeatureNotSupportedException();
    }

    return new Alert(0L, alertTitle, alertDescription);
  }

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    // Unlike the alert, the alarm passes the device type name before the host, after the discovery
    // item type UUID.
    return new EventError260(discoveryItem,
      HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid(),
      discoveryItem.getDeviceTypeName(), discoveryItem.getHost());
  }
}
