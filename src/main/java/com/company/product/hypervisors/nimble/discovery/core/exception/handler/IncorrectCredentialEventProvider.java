/*
 * Builds the report for a discovery item whose credentials were rejected. The alarm is an
 * EventError261 carrying the discovery item type UUID. The alert picks its title and text by the
 * item's change status, and unlike the other providers in this package it also covers the
 * unchanged case with cannot-refresh messages, so it does not throw FeatureNotSupportedException
 * on any status.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError261;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class IncorrectCredentialEventProvider implements ErrorEventProvider {

  @Override
  public AbstractEvent createAlarm(final HpeNimbleDiscoveryItem discoveryItem,
                                   final Throwable throwable) {
    return new EventError261(discoveryItem,
      HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid());
  }

  @Override
  public Alert createAlert(final HpeNimbleDiscoveryItem discoveryItem, final Throwable throwable) {
    String alertTitle;
    String alertDescription;
    HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();
    String displayName = discoveryItem.getDeviceTypeName();
    // Checked in order: a pending create wins over other changes, so an item being added with
    // edited fields still gets the adding messages.
    if (changeStatus.createIsPending()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title", displayName);
      alertDescription = Lang.get(
        "hpe.nimble.event.discovery.item.incorrect.credential.adding.content");
    } else if (changeStatus.hasChanges()) {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", displayName);
      alertDescription = Lang.get(
        "hpe.nimble.event.discovery.item.incorrect.credential.editing.content");
    } else {
      alertTitle = Lang.get("hpe.nimble.event.di.cannot.refresh.title", displayName);
      alertDescription = Lang.get(
        "hpe.nimble.event.discovery.item.incorrect.credential.refreshing.content");
    }

    return new Alert(0L, alertTitle, alertDescription);
  }
}
