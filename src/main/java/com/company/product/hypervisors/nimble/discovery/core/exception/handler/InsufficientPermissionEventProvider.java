/*
 * Builds the report for a discovery item whose account lacks permissions. The alarm is an
 * EventError262 with the discovery item type UUID and a fixed name argument. The alert chooses
 * adding or editing wording from the item's change status.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError262;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class InsufficientPermissionEventProvider implements ErrorEventProvider {

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    String alertTitle;
    String alertDescription;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    String displayName = discoveryItem.getDeviceTypeName();
    // A pending create takes precedence over other changes; an item with neither gets
    // FeatureNotSupportedException rather than an alert.
    if (changeStatus.createIsPending()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title", displayName);
      alertDescription = Lang.get(
        "hpe.nimble.event.discovery.item.insufficient.permission.adding.content");
    } else if (changeStatus.hasChanges()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", displayName);
      // Only the editing text receives the extra fixed-name argument; the adding text is looked up
      // with no arguments.
      alertDescription = Lang.get(
        "hpe.nimble.event.discovery.item.insufficient.permission.editing.content", "HPE Nimble");
    } else {
      throw new FeatureNotSupportedException();
    }

    return new Alert(0L, alertTitle, alertDescription);
  }

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    return new EventError262(discoveryItem,
      HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid(), "HPE Nimble");
  }
}
